/*
 * Checks route finding and following. A search answered with the neutral button sends a directions
 * request from the current fix to the geocoded place, and the decoded polyline fills I.r_points.
 * Later fixes drop points already passed, a fix off the road asks for a new route to the same
 * destination, and a fix near the end clears the route.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	/** Google's documented polyline: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453). */
	private static final String SAMPLE = WebPeer.directions("_p~iF~ps|U_ulLnnqC_mqNvxq`@", 1234, 38.5, -120.2);

	/** The road north from Patras Port, ten points 50 m apart. */
	private static final String ROAD = WebPeer.directions("g`mhFg`tcC" + "yA?yA?yA?yA?yA?yA?yA?yA?yA?", 450, 38.2466, 21.7346);

	/** Types text into the arc menu's search and presses the dialog button. */
	static void search(String text, int button) {
		MainScreenTest.arcItem(2);
		AlertDialog dialog = Harness.dialog();
		assertEquals(Harness.text(R.string.msg126), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(text);
		// The route tests press the neutral button; SearchTest presses the positive one to centre
		// on the place.
		dialog.getButton(button).performClick();
		Harness.idle();
	}

	private static double road(int point) {
		// Point k lies k·0.00045° north of the start, so road(9) is 38.25065.
		return 38.2466 + point * 0.00045;
	}

	@Test
	public void routeIsDownloadedOrRefused() throws Exception {
		GeocoderShadow.add("Patras Port", "Othonos Amalias 1", 38.2500, 21.7300);
		Harness.start(true);
		Harness.fix(38.2466, 21.7346);
		try (WebPeer web = new WebPeer(request -> SAMPLE)) {
			search("Patras Port", AlertDialog.BUTTON_NEUTRAL);
			Harness.await(() -> I.r_points.size() == 3, 5);
			// The destination uses the geocoded 38.2500, 21.7300, written as 38.25,21.73.
			assertTrue(web.requests.get(0).startsWith("/maps/api/directions/json?origin=38.2466,21.7346&destination=38.25,21.73&"));
			assertEquals(1234, I.routing_distance);
			// Each point keeps its latitude in y and its longitude in x.
			assertEquals(38.5, I.r_points.get(0).y, 1e-9);
			assertEquals(-120.2, I.r_points.get(0).x, 1e-9);
			assertEquals(43.252, I.r_points.get(2).y, 1e-9);
			assertEquals(-126.453, I.r_points.get(2).x, 1e-9);
			assertEquals(1, I.route.getSegments().size());
		}
		try (WebPeer web = new WebPeer(request -> WebPeer.NONE)) {
			search("Patras Port", AlertDialog.BUTTON_NEUTRAL);
			Harness.await(() -> Harness.text(R.string.msg83).equals(Harness.toast()), 5);
			// A ZERO_RESULTS answer shows msg83 and leaves no points.
			assertEquals(0, I.r_points.size());
		}
	}

	@Test
	public void routeIsFollowedEndedAndAskedAgainWhenLeft() throws Exception {
		GeocoderShadow.add("Rio Road", "Patron Athinon 9", road(9), 21.7346);
		Harness.start(true);
		Harness.fix(road(0), 21.7346);
		try (WebPeer web = new WebPeer(request -> ROAD)) {
			search("Rio Road", AlertDialog.BUTTON_NEUTRAL);
			Harness.await(() -> I.r_points.size() == 10, 5);

			Harness.fix(road(3), 21.7346);
			Harness.wait(600);
			// A fix at point 3 drops points 0 to 2, leaving 10 - 3 = 7 points with point 3 first.
			assertEquals(7, I.r_points.size());
			assertEquals(road(3), I.r_points.get(0).y, 1e-6);

			Harness.fix(road(3), 21.7370);
			Harness.wait(600);
			Harness.await(() -> web.requests.size() == 2 && I.r_points.size() == 10, 5);
			// Moving 0.0024° east leaves the road and brings a second request from there to
			// road(9).
			assertTrue(web.requests.get(1).contains("origin=" + road(3) + ",21.737&destination=" + road(9) + ",21.7346&"));

			Harness.fix(road(8), 21.7346);
			Harness.wait(600);
			// A fix at point 8, one before the end, ends the route.
			assertEquals(0, I.r_points.size());
		}
	}
}
