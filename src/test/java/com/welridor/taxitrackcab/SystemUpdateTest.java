/*
 * Checks how &&11_ updates change a tracked system. Fields land in ValuesCol with the time shown
 * in local time, and the state, client number and track points are updated. The natively drawn map
 * shows red at the system's place, and a system whose latest update is 180 s old goes from state 1
 * to 0 within 30 s.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemUpdateTest {

	private static String update(String when, String state) {
		// Splits a dd-MM-yyyy HH:mm:ss text into field 1 (its first 10 characters) and field 2
		// (what follows the space), then adds a fixed position, the state as field 30 and a client
		// number as field 31.
		return "&&11_7001_1=" + when.substring(0, 10) + "_2=" + when.substring(11) + "_8=38.2500_9=21.7400_30=" + state + "_31=6977123456_";
	}

	@Test
	public void updatesMoveTheSystemAndOldNewsTurnsItOffline() throws Exception {
		// Europe/Athens is two hours ahead of UTC for the update sent here, so a sent 08:00:00 is
		// kept as 10:00:00.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
		SimpleDateFormat utc = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		try (ServerPeer server = Harness.startConnected()) {
			Harness.fix(38.2466, 21.7346);
			CallOfferTest.offer(server, "7000", "38.2476", "21.7346", "Korinthou 8");
			MediaPlayer firstRing = I.mp;
			server.send("&&45_7001_38.2476_21.7346_Korinthou 10_");
			Harness.await(() -> I.systemColl.size() == 2, 5);
			I.btnOKRequest.performClick();
			// Accepting after the second offer has arrived stops the first offer's ringing player.
			assertFalse(firstRing.isPlaying());
			VSystem system = I.systemColl.get(1);

			server.send(update("17-12-2026 08:00:00", "2"));
			Harness.await(() -> system.V_points.size() == 2, 5);
			assertEquals("17-12-2026", system.ValuesCol.get(1));
			assertEquals("10:00:00", system.ValuesCol.get(2));
			assertEquals("38.2500", system.ValuesCol.get(8));
			assertEquals(2, system.State);
			assertEquals("6977123456", system.clientnumber);
			server.send("&&11_7000_1=17-12-2026_2=08:00:00_30=1_");
			// An update without field 8 clears that value.
			Harness.await(() -> I.systemColl.get(0).ValuesCol.get(8) == null, 5);
			I.center_and_zoom(38.2500, 21.7400, 15);
			View screen = I.ProgramAct.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			Point at = I.OSMmap.getProjection().toPixels(new GeoPoint(38.2500, 21.7400), null);
			int[] map = new int[2];
			I.OSMmap.getLocationInWindow(map);
			// Drawn natively, the pixel at system 7001's place is red.
			assertEquals(Color.RED, shot.getPixel(map[0] + at.x, map[1] + at.y));

			server.send(update(utc.format(new Date()), "1"));
			Harness.await(() -> system.V_points.size() == 3, 5);
			Harness.wait(30000);
			// An update stamped with the current time is still in state 1 after 30 s.
			assertEquals(1, system.State);

			server.send(update(utc.format(new Date(System.currentTimeMillis() - 180000)), "1"));
			Harness.await(() -> system.V_points.size() == 4, 5);
			assertEquals(1, system.State);
			Harness.wait(30000);
			// An update stamped 180 s ago is in state 1 on arrival and in state 0 after 30 s.
			assertEquals(0, system.State);
		}
	}
}
