package com.welridor.taxitrackcab;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A route's points and steps; saved and loaded as JSON by Gson.
 */
public class Route {

	private List<GeoPoint> points = new ArrayList<GeoPoint>();
	private List<Segment> segments = new ArrayList<Segment>();

	public List<GeoPoint> getPoints() {
		return points;
	}

	public List<Segment> getSegments() {
		return segments;
	}
}
