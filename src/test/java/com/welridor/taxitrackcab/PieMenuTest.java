/*
 * Drives the map's pie menus through taps. A tap at a marker's projected pixel opens a
 * RadialMenuWidget in MenuLayout, and a tap at a wedge's angle and ring radius picks an entry. The
 * test accepts a call offer so a pickup marker exists. It then checks that menu's address banner,
 * client number dialog and navigation intent, and the own-position menu's address and free-state
 * choices.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PieMenuTest {

	/** Middle of the inner and of the outer ring, in dp from the menu's centre. */
	private static final int INNER = 64, OUTER = 123;

	/** A finger's tap at the point of the view. */
	static void touch(View view, float x, float y) {
		// A down and an up at the same point, 50 ms apart, form a tap; the idle afterwards runs
		// what the tap posted.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Harness.idle();
	}

	/** Taps the marker at the place and returns the pie menu it opens. */
	private static RadialMenuWidget tapMarker(double lat, double lon) {
		Point pixel = I.OSMmap.getProjection().toPixels(new GeoPoint(lat, lon), null);
		touch(I.OSMmap, pixel.x, pixel.y);
		assertEquals(1, I.MenuLayout.getChildCount());
		return (RadialMenuWidget) I.MenuLayout.getChildAt(0);
	}

	/** Taps wedge k of n (wedge 0 straight above the centre) at the ring's middle. */
	private static void wedge(RadialMenuWidget menu, int k, int n, int ring) {
		// Wedge 0 sits at -90°, straight up because screen y grows downward; for k=1 and n=3 the
		// angle is 30°, below and to the right of the centre.
		double angle = Math.toRadians(-90 + 360.0 * k / n);
		// Ring radii are in dp, scaled to pixels by the display density.
		float radius = ring * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// The menu's centre is taken as half of I.m_width and I.m_height.
		touch(menu, (float) (I.m_width / 2 + radius * Math.cos(angle)), (float) (I.m_height / 2 + radius * Math.sin(angle)));
	}

	private static void banner(String text) {
		Harness.await(() -> I._textViewcontainer.getChildCount() == 1
				&& text.equals(((TextView) I._textViewcontainer.getChildAt(0)).getText().toString()), 5);
	}

	private static void clientNumber(String number) {
		// Wedge 0 of 3 on the pickup marker opens the client number dialog.
		wedge(tapMarker(38.2476, 21.7346), 0, 3, INNER);
		AlertDialog dialog = Harness.dialog();
		assertEquals(Harness.text(R.string.msg180), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(number);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
	}

	@Test
	public void pieMenusActOnTheTappedSystemAndOwnPosition() throws Exception {
		GeocoderShadow.add("Syntagma", "Syntagma Square", 37.9755, 23.7348);
		GeocoderShadow.add("Pickup", "Agiou Andreou 1", 38.2476, 21.7346);
		GeocoderShadow.add("Here", "Korinthou 10", 38.2466, 21.7346);
		try (ServerPeer server = Harness.startConnected()) {
			Harness.fix(38.2466, 21.7346);
			MainScreenTest.arcItem(0);
			MainScreenTest.arcItem(3);
			banner("Syntagma Square");

			CallOfferTest.offer(server, "8001", "38.2476", "21.7346", "null");
			I.btnOKRequest.performClick();
			// The offer has its pickup at 38.2476, 21.7346, the point the taps below use to reach
			// pieMenuA.
			server.expect(CallOfferTest.reply("8001", 1), 5);

			RadialMenuWidget pie = tapMarker(38.2476, 21.7346);
			assertSame(I.pieMenuA, pie);
			// Wedge 1 of 3 closes the menu and shows the pickup address in the banner.
			wedge(pie, 1, 3, INNER);
			assertEquals(0, I.MenuLayout.getChildCount());
			banner("Agiou Andreou 1");

			clientNumber("2610123456");
			// Under Locale.US a 2610… number is sent as a &&27_ line with phone, call and number,
			// while a 69… number only gets the msg134 toast; under the Greek locale the outcomes
			// swap.
			server.expect("&&27_" + Harness.PHONE + "_8001_2610123456_", 5);
			assertEquals(Harness.text(R.string.msg182), Harness.toast());
			clientNumber("6912345678");
			assertEquals(Harness.text(R.string.msg134), Harness.toast());
			I.theLocale = new Locale("el");
			clientNumber("2610123456");
			assertEquals(Harness.text(R.string.msg133), Harness.toast());
			clientNumber("6912345678");
			server.expect("&&27_" + Harness.PHONE + "_8001_6912345678_", 5);
			I.theLocale = Locale.US;
			server.close();
			// Once the link is gone and I.out is null, the same entry gives the msg149 toast
			// instead of a send.
			Harness.await(() -> I.out == null, 5);
			clientNumber("2610123456");
			assertEquals(Harness.text(R.string.msg149), Harness.toast());

			// Empties the queue of started activities so the next one read comes from the wedge
			// tap.
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			}
			wedge(tapMarker(38.2476, 21.7346), 2, 3, INNER);
			Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, navigation.getAction());
			assertEquals("google.navigation:q=38.2476,21.7346", navigation.getDataString());

			pie = tapMarker(38.2466, 21.7346);
			assertSame(I.pieMenuC, pie);
			wedge(pie, 0, 2, INNER);
			banner("Korinthou 10");

			pie = tapMarker(38.2466, 21.7346);
			wedge(pie, 1, 2, INNER);
			// Inner wedge 1 opens the outer ring; its wedge 0 stores initialFreeState true and its
			// wedge 1 stores false.
			wedge(pie, 0, 2, OUTER);
			assertEquals(Harness.text(R.string.msg188), Harness.toast());
			assertTrue(I.myPrefs.getBoolean("initialFreeState", false));
			pie = tapMarker(38.2466, 21.7346);
			wedge(pie, 1, 2, INNER);
			wedge(pie, 1, 2, OUTER);
			assertEquals(Harness.text(R.string.msg189), Harness.toast());
			assertFalse(I.myPrefs.getBoolean("initialFreeState", true));
		}
		// A fresh start, after the last choice left initialFreeState false, shows the
		// statedisabled text on the state button.
		Harness.start(true);
		assertEquals(Harness.text(R.string.statedisabled), I.btnTaxiState.getText().toString());
	}
}
