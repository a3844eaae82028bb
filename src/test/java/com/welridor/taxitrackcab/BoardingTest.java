/*
 * Plays three accepted calls against a connected ServerPeer and checks the messages the app sends
 * and the taxi-state button text. The first trip goes through boarding, cancel and reopen, and
 * ends with an extra distance message. The second sends nothing beyond its two trip messages, and
 * the third ends with the client-absent button.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardingTest {

	/**
	 * Fills in as &&<code>_<phone>_<call id>_; for code 18 and call 6001 it gives &&18_, then the
	 * phone, then _6001_.
	 */
	private static final String TRIP = "&&%s_" + Harness.PHONE + "_%s_";

	private static void accept(ServerPeer server, String id) throws Exception {
		CallOfferTest.offer(server, id, "38.2556", "21.7346", "Patreos 3");
		I.btnOKRequest.performClick();
		server.expect(CallOfferTest.reply(id, 1), 5);
	}

	@Test
	public void pickupBoardingAndEndOfTrip() throws Exception {
		try (ServerPeer server = Harness.startConnected()) {
			Harness.fix(38.2466, 21.7346);
			accept(server, "6001");

			// About 67 m south of the pickup at 38.2556, close enough for the boarding panel; the
			// first fix was about 1 km away.
			Harness.fix(38.2550, 21.7346);
			assertEquals(View.VISIBLE, I.boarding.getVisibility());
			I.btnCancelBoarding.performClick();
			assertEquals(View.INVISIBLE, I.boarding.getVisibility());
			I.btnTaxiState.performClick();
			assertEquals(View.VISIBLE, I.boarding.getVisibility());
			I.btnOKBoarding.performClick();
			server.expect(String.format(TRIP, "18", "6001"), 5);
			assertEquals(Harness.text(R.string.stateoccupied), I.btnTaxiState.getText().toString());

			Harness.fix(38.2650, 21.7346);
			I.btnTaxiState.performClick();
			server.expect(String.format(TRIP, "19", "6001"), 5);
			float[] straight = new float[1];
			Location.distanceBetween(38.2650, 21.7346, 38.2466, 21.7346, straight);
			// The distance message carries the straight-line metres from the first fix to this
			// one, rounded, about 2 km.
			server.expect(String.format(TRIP, "39", "6001") + Math.round(straight[0]) + "_", 5);
			assertEquals(Harness.text(R.string.statedisabled), I.btnTaxiState.getText().toString());

			I.btnTaxiState.performClick();
			accept(server, "6002");
			I.btnTaxiState.performClick();
			I.btnOKBoarding.performClick();
			server.expect(String.format(TRIP, "18", "6002"), 5);
			I.btnTaxiState.performClick();
			server.expect(String.format(TRIP, "19", "6002"), 5);
			// Nothing else may arrive within the drain, so the second trip sends no distance
			// message.
			assertEquals("", server.drain(1000));

			I.btnTaxiState.performClick();
			accept(server, "6003");
			I.btnTaxiState.performClick();
			I.btnClientAbsent.performClick();
			server.expect(String.format(TRIP, "19", "6003"), 5);
			server.expect(String.format(TRIP, "22", "6003"), 5);
			assertEquals(Harness.text(R.string.statedisabled), I.btnTaxiState.getText().toString());
			assertEquals(View.INVISIBLE, I.boarding.getVisibility());
		}
	}
}
