package com.welridor.taxitrackcab;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's geocoder: answers from the places a test gives it. Robolectric's own shadow
 * answers no place names (the lookup times out after seconds).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

	private static final List<Address> places = new ArrayList<Address>();

	/** The geocoder knows a place with this name and street address. */
	static void add(String name, String line, double lat, double lon) {
		Address address = new Address(Locale.US);
		address.setFeatureName(name);
		address.setAddressLine(0, line);
		address.setLatitude(lat);
		address.setLongitude(lon);
		places.add(address);
	}

	@Resetter
	public static void reset() {
		places.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/** The known place nearest to the point. */
	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		float[] best = { Float.MAX_VALUE };
		for (Address place : places) {
			float[] distance = new float[1];
			Location.distanceBetween(lat, lon, place.getLatitude(), place.getLongitude(), distance);
			if (distance[0] < best[0]) {
				best[0] = distance[0];
				found.clear();
				found.add(place);
			}
		}
		return found;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (Address place : places) {
			if (place.getFeatureName().equalsIgnoreCase(name) && found.size() < maxResults) {
				found.add(place);
			}
		}
		return found;
	}
}
