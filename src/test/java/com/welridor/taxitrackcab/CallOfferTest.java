/*
 * Tests ride offers sent by the test server over the connection Harness.startConnected opens. An
 * offer line is "&&45_" followed by id, latitude, longitude and address, each ended by an
 * underscore; the app answers "&&26_" with the phone, the id and 1 or 0. One connection is walked
 * through the disabled state, a truncated line, a cancelled offer, a timed-out offer, an accepted
 * offer and an offer after acceptance. Each step relies on the state the one before it left.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallOfferTest {

	/**
	 * Sends a whole offer and runs the main looper until the offer panel is visible, failing after
	 * 5 s.
	 */
	static void offer(ServerPeer server, String id, String lat, String lon, String address) {
		server.send("&&45_" + id + "_" + lat + "_" + lon + "_" + address + "_");
		Harness.await(() -> I.request.getVisibility() == View.VISIBLE, 5);
	}

	/**
	 * Builds the expected answer; reply("5001", 0) gives "&&26_" + PHONE + "_5001_0_".
	 */
	static String reply(String id, int accepted) {
		return "&&26_" + Harness.PHONE + "_" + id + "_" + accepted + "_";
	}

	@Test
	public void offersAreShownOnlyWhenFreeAndAnsweredOnce() throws Exception {
		try (ServerPeer server = Harness.startConnected()) {
			Harness.fix(38.2466, 21.7346);

			// The first click switches from free to disabled. While disabled, an offer gets no
			// answer within 1.5 s and no panel.
			I.btnTaxiState.performClick();
			server.send("&&45_5000_38.2476_21.7346_Korinthou 8_");
			assertEquals("", server.drain(1500));
			Harness.idle();
			assertEquals(View.INVISIBLE, I.request.getVisibility());
			// Back to free, then a truncated line with no longitude or address is sent on the same
			// connection before the next whole offer.
			I.btnTaxiState.performClick();
			server.send("&&45_5000_38.2476_");

			offer(server, "5001", "38.2476", "21.7346", "Korinthou 10");
			assertTrue(I.mp.isPlaying());
			float[] distance = new float[1];
			// 0.001 degrees of latitude north is about 111 m, rounded to whole metres and shown
			// after the msg186 text.
			Location.distanceBetween(38.2466, 21.7346, 38.2476, 21.7346, distance);
			assertEquals(Harness.text(R.string.msg186) + Math.round(distance[0]) + " m", I.popupmsg4.getText().toString());
			assertEquals("Korinthou 10", I.popupmsg3.getText().toString());
			int count = Integer.parseInt(I.popupcount.getText().toString());
			// Five seconds of looper time lower the countdown by exactly 5, so it ticks once a
			// second.
			Harness.wait(5000);
			assertEquals(count - 5, Integer.parseInt(I.popupcount.getText().toString()));
			// Cancel answers with 0, hides the panel and stops the sound.
			I.btnCancelRequest.performClick();
			server.expect(reply("5001", 0), 5);
			assertEquals(View.INVISIBLE, I.request.getVisibility());
			assertFalse(I.mp.isPlaying());

			offer(server, "5002", "38.2476", "21.7346", "Korinthou 12");
			// Left unanswered for 20 s, the offer is answered with 0 on its own.
			Harness.wait(20000);
			server.expect(reply("5002", 0), 5);
			assertEquals(View.INVISIBLE, I.request.getVisibility());

			offer(server, "5003", "38.2476", "21.7346", "Korinthou 14");
			// Accepting answers 1 and sets the state button to the staterequest text.
			I.btnOKRequest.performClick();
			server.expect(reply("5003", 1), 5);
			assertEquals(Harness.text(R.string.staterequest), I.btnTaxiState.getText().toString());
			assertFalse(I.mp.isPlaying());

			// Once accepted, a new offer is answered with 0 and the panel stays hidden.
			server.send("&&45_5004_38.2476_21.7346_Korinthou 16_");
			server.expect(reply("5004", 0), 5);
			Harness.idle();
			assertEquals(View.INVISIBLE, I.request.getVisibility());
		}
	}
}
