/*
 * Fetches a directions JSON answer on a background thread, keeps only the first route and its
 * first leg, and builds a Route from the route's overview polyline and the leg's steps. The leg's
 * distance is held in a field between the background and main-thread halves. onPostExecute then
 * stores the route and distance in I, copies the points into I.r_points and redraws the map. An
 * I/O or JSON error, or a status other than OK, ends as a toast instead.
 */
package com.welridor.taxitrackcab;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a route from the directions web service at the URL given and makes it I's route.
 */
public class DownloadTask extends AsyncTask<String, Void, Route> {

	private long distance = 0;

	@Override
	protected Route doInBackground(String... url) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(new HttpGet(url[0]));
			InputStream stream = response.getEntity().getContent();
			int b;
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
			stream.close();

			JSONObject jsonObject = new JSONObject(stringBuilder.toString());
			if (!jsonObject.getString("status").equals("OK")) {
				return null;
			}
			JSONObject jsonRoute = jsonObject.getJSONArray("routes").getJSONObject(0);
			JSONObject leg = jsonRoute.getJSONArray("legs").getJSONObject(0);
			distance = leg.getJSONObject("distance").getLong("value");

			Route route = new Route();
			decodePolyline(jsonRoute.getJSONObject("overview_polyline").getString("points"), route);
			JSONArray steps = leg.getJSONArray("steps");
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				JSONObject start = step.getJSONObject("start_location");
				// Step starts are stored as microdegrees, so 38.2556 becomes 38255600.
				route.getSegments().add(new Segment(
						new GeoPoint((int) (start.getDouble("lat") * 1E6), (int) (start.getDouble("lng") * 1E6)),
						step.getString("html_instructions")));
			}
			return route;
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Adds the points of an encoded polyline (five bits a character, deltas in 1E-5 degrees).
	 */
	static void decodePolyline(String encoded, Route route) {
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int n = 0; n < 2; n++) {
				int b, shift = 0, result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zigzag sign: an odd result is negative, so 3 gives ~1, that is -2, and 4 gives
				// 2.
				value[n] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			// Values are deltas from the previous point in 1E-5 degrees; multiplying by ten turns
			// them into the microdegrees GeoPoint takes.
			route.getPoints().add(new GeoPoint(lat * 10, lng * 10));
		}
	}

	@Override
	protected void onPostExecute(Route result) {
		if (result == null) {
			I.DisplayToast(I.BasicContext.getString(R.string.msg83));
			return;
		}
		I.route = result;
		I.routing_distance = distance;

		SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String currentDateTimeString = outputFormat.format(new Date());
		for (GeoPoint point : result.getPoints()) {
			// GeoPoint holds latitude first, while PointCustom is given longitude first; every
			// point gets the same time stamp.
			I.r_points.add(new PointCustom(point.getLongitudeE6() / 1E6, point.getLatitudeE6() / 1E6, currentDateTimeString));
		}
		I.OSMmap.invalidate();
	}
}
