/*
 * Tests the fuel-price request. The gas button opens a firm dialog and then a fuel-type dialog,
 * and the app then sends a request with the map center. ask clicks an item and OK in each dialog
 * in turn; tap turns a map point into screen pixels and touches it through PieMenuTest.touch. The
 * test asks before the test server is listening, then while the server has locked the app, then
 * makes a real request. It then feeds two station lines and checks the lowest price, that the map
 * shows both stations, and the info panel of a tapped station.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GasPriceTest {

	/** Asks for prices of the firm and fuel type, as the two dialogs of the gas button do. */
	static void ask(int firm, int type) {
		I.myGasButton.performClick();
		AlertDialog firms = Harness.dialog();
		shadowOf(firms).clickOnItem(firm);
		firms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after each OK lets the next dialog be created before Harness.dialog reads the
		// latest one.
		Harness.idle();
		AlertDialog types = Harness.dialog();
		shadowOf(types).clickOnItem(type);
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
	}

	private static void tap(double lat, double lon) {
		// Passing null makes toPixels return a new Point. The projection follows the current map
		// view, so a tap is only right after the map has moved to the stations.
		Point pixel = I.OSMmap.getProjection().toPixels(new GeoPoint(lat, lon), null);
		PieMenuTest.touch(I.OSMmap, pixel.x, pixel.y);
	}

	@Test
	public void pricesAreAskedShownAndOpened() throws Exception {
		Harness.start(true);
		Harness.fix(38.2466, 21.7346);
		// Asked before any connection to the test server, the request only shows the msg158 toast.
		ask(6, 0);
		assertEquals(Harness.text(R.string.msg158), Harness.toast());

		try (ServerPeer server = new ServerPeer(2001)) {
			server.accept(10);
			// "&&35_1_" sets I.Lock, and while it is set the same request only shows the lock
			// toast; "&&35_0_" clears it again.
			server.send("&&35_1_");
			Harness.await(() -> I.Lock, 5);
			ask(6, 0);
			assertEquals(Harness.text(R.string.lock), Harness.toast());
			server.send("&&35_0_");
			Harness.await(() -> !I.Lock, 5);

			// With firm 7 and type 3, the request carries 4 and 7 after the phone, then the map
			// center. In this case the type goes out one higher than its list index.
			ask(7, 3);
			assertEquals(Harness.text(R.string.msg114), Harness.toast());
			server.expect("&&10_" + Harness.PHONE + "_4_7_" + I.centerLatitude + "_" + I.centerLongitude + "_", 5);

			// Each station line carries name, latitude, longitude, firm, address, type, price and
			// date. Of 1.659 and 1.629, the lower one becomes minFuelPrice.
			server.send("&&20_Station One_38.2500_21.7400_EKO_Korinthou 10_4_1.659_17-12-2026_");
			server.send("&&20_Station Two_38.2300_21.7600_EKO_Maizonos 5_4_1.629_17-12-2026_");
			Harness.await(() -> I.gasColl.size() == 2, 5);
			assertEquals(1.629, I.minFuelPrice, 0);
			// After the stations arrive, the visible map box must contain both of them.
			BoundingBoxE6 box = I.OSMmap.getBoundingBox();
			assertTrue(box.contains(new GeoPoint(38.2500, 21.7400)));
			assertTrue(box.contains(new GeoPoint(38.2300, 21.7600)));

			// Tapping the second station shows the info panel with its name, firm, address and
			// price as sent.
			tap(38.2300, 21.7600);
			assertEquals(View.VISIBLE, I.gasinfo.getVisibility());
			assertEquals("Station Two", I.txtGasName.getText().toString());
			assertEquals("EKO", I.txtGasFirm.getText().toString());
			assertEquals("Maizonos 5", I.txtGasAddress.getText().toString());
			assertEquals("1.629", I.txtGasPrice.getText().toString());
		}
	}
}
