/*
 * Checks that the search dialog's positive button centres the map on the place. A name the device
 * geocoder knows needs no web request, an unknown name goes to the web geocode service, and a name
 * that neither finds leaves the centre where it was.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchCentresOnThePlaceFound() throws Exception {
		GeocoderShadow.add("Patras Port", "Othonos Amalias 1", 38.2500, 21.7300);
		Harness.start(true);
		// The web answers only the Rio Bridge query; every other request gets ZERO_RESULTS.
		try (WebPeer web = new WebPeer(request -> request.contains("address=Rio%20Bridge") ? WebPeer.place(38.3210, 21.7730) : WebPeer.NONE)) {
			RouteTest.search("Patras Port", AlertDialog.BUTTON_POSITIVE);
			Harness.await(() -> I.centerLatitude == 38.25, 5);
			assertEquals(21.73, I.OSMmap.getMapCenter().getLongitude(), 0.03);
			assertEquals(0, web.requests.size());

			RouteTest.search("Rio Bridge", AlertDialog.BUTTON_POSITIVE);
			Harness.await(() -> I.centerLatitude == 38.321, 5);
			assertEquals(21.773, I.OSMmap.getMapCenter().getLongitude(), 0.03);
			assertTrue(web.requests.get(0).startsWith("/maps/api/geocode/json?address=Rio%20Bridge"));

			RouteTest.search("Nowhere", AlertDialog.BUTTON_POSITIVE);
			Harness.await(() -> web.requests.size() == 2, 5);
			// The pause and the idle give any late answer time to move the map before the centre
			// is checked.
			Thread.sleep(300);
			Harness.idle();
			assertEquals(38.321, I.centerLatitude, 0);
			assertEquals(38.321, I.OSMmap.getMapCenter().getLatitude(), 0.03);
		}
	}
}
