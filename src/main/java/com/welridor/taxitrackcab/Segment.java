package com.welridor.taxitrackcab;

import com.google.android.maps.GeoPoint;

/**
 * One step of a route: where it starts and what the driver is told there.
 */
public class Segment {

	private GeoPoint start;
	private String instruction;

	public Segment(GeoPoint start, String instruction) {
		this.start = start;
		this.instruction = instruction;
	}

	public GeoPoint startPoint() {
		return start;
	}
}
