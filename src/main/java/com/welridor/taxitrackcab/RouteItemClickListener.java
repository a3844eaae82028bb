/*
 * Loads a saved route picked from a list dialog. The tapped item's text is the preference key of a
 * Gson-serialized Route, whose points are appended to I.r_points as PointCustom entries.
 */
package com.welridor.taxitrackcab;

import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

class RouteItemClickListener implements DialogInterface.OnClickListener {
	private final String[] items;

	RouteItemClickListener(String[] strings) {
		items = strings;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {

		// The current route is cancelled first, so an empty or unreadable entry leaves no route,
		// and any exception is swallowed.
		I.cancel_route();
		try {

			Gson gson = new Gson();
			String json = I.myPrefs.getString(items[item], "");

			if (!json.equals("")) {

				Type type = new TypeToken<Route>() {
				}.getType();
				I.route = gson.fromJson(json, type);

				SimpleDateFormat outputFormat = new SimpleDateFormat(
						"dd-MM-yyyy HH:mm:ss");
				String currentDateTimeString = outputFormat
						.format(new Date());

				for (int k = 0; k < I.route.getPoints().size(); k++) {

					// E6 integers become degrees, for example 45123456 / 1E6 = 45.123456; x is the
					// longitude, y the latitude, and every point gets the current time.
					PointCustom point = new PointCustom(
							I.route.getPoints().get(k)
									.getLongitudeE6() / 1E6,
							I.route.getPoints().get(k)
									.getLatitudeE6() / 1E6,
							currentDateTimeString);
					I.r_points.add(point);
				}
			}
		} catch (Exception ex) {
		}
	}
}
