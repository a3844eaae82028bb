/*
 * Turns a place name into a map position in the background and then moves the map there.
 * doInBackground tries I.gc first and falls back to the web geocoding service's JSON answer. It
 * returns a Wrapper holding the position, which is null when both fail, and the routing flag from
 * params[1]. onPostExecute updates the shared center, optionally requests a route from the last
 * known position, and asks for the address at the resulting center.
 */
package com.welridor.taxitrackcab;

import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressPositionTask extends AsyncTask<String, Integer, Wrapper> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Wrapper doInBackground(String... params) {
		
		// params[0] is the place name and params[1] is the routing flag; both must be present or
		// the indexing fails.
		String lookupString = params[0];
		String lookupStringUriencoded = Uri.encode(lookupString);
		LatLng position = null, position2 = null;
		List<Address> addresses = null;
		
		try {
			
			// An IOException from I.gc is swallowed and leaves position null, so the web lookup
			// below runs.
			if(I.gc != null) {
			  
			  addresses = I.gc.getFromLocationName(lookupString, 1);
			  if((addresses != null) && (!addresses.isEmpty()))  
			  {   
				  Address first_address = addresses.get(0);
				  position = new LatLng(first_address.getLatitude(),first_address.getLongitude()); 
			  }
			}
			
		} catch (IOException ex) {
	    } 
		
		// Fall back to the web geocoding service when the device geocoder gives no result
		if(position == null) {
	
			HttpGet httpGet = new HttpGet(
					"http://maps.google.com/maps/api/geocode/json?address="
							+ lookupStringUriencoded + "&sensor=true");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			StringBuilder stringBuilder = new StringBuilder();
	
			try {
				response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// The service answers in UTF-8, so characters are decoded rather than read as bytes.
				InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
				int b;
				while ((b = stream.read()) != -1) {
					stringBuilder.append((char) b);
				}
				
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// Releases the connection, whether the read ended or failed.
			client.getConnectionManager().shutdown();
	
			JSONObject jsonObject = new JSONObject();
			try {
				// If the request failed, the builder is empty, this constructor throws, and
				// position2 stays null; a status other than OK also leaves it null.
				jsonObject = new JSONObject(stringBuilder.toString());
	
				if (jsonObject.getString("status").equals("OK")) {
	
					// Only the first result is used, read as results[0].geometry.location lat and
					// lng strings and parsed to doubles.
					JSONObject jo_lvl_1 = jsonObject.getJSONArray(
							"results").getJSONObject(0);
					jo_lvl_1 = jo_lvl_1.getJSONObject("geometry");
	
					jo_lvl_1 = jo_lvl_1.getJSONObject("location");
	
					String lat = jo_lvl_1.getString("lat");
					String lng = jo_lvl_1.getString("lng");
	
					position2 = new LatLng(Double.valueOf(lat),
							Double.valueOf(lng));
	
				}
			} catch (JSONException e) {
	
			}
		} else
			position2 = position;
		
		Wrapper w = new Wrapper();
		w.position = position2;
		w.has_routing = params[1];

		return w;
	}

	@Override
	protected void onPostExecute(Wrapper result) {
		super.onPostExecute(result);
		
		try {
			
			if(result != null){
			  
				if (result.position != null) {
					// The center moves only when a position was found; otherwise the old center
					// stays and is still used for routing and for the address lookup below.
					I.centerLatitude = result.position.Latitude;
					I.centerLongitude = result.position.Longitude;
					I.center_and_zoom(I.centerLatitude,I.centerLongitude, I.zoomL);
					// Routing runs only when the flag equals "1"; a null flag throws, and the
					// catch below drops the rest of this update.
					if (result.has_routing.equals("1")) {
						I.find_route(I.MylastPosition.y, I.MylastPosition.x,I.centerLatitude, I.centerLongitude);
					}
				} else {
					if (result.has_routing.equals("1")) {
						I.find_route(I.MylastPosition.y, I.MylastPosition.x,I.centerLatitude, I.centerLongitude);
					}
				}
				I.getAddress(I.centerLatitude, I.centerLongitude);
			}
		} catch (Exception ex){}
	}

}
