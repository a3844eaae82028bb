/*
 * Tests losing the link after ObdConnectTest.connect. Closing the module's feed must make the
 * gauges show OBD NOT CONNECTED, reset prev_RPM to -90, turn the LED red and leave the old
 * BluetoothService in state 0. Two seconds later a new service object must have replaced it.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest {

	@Test
	public void lostLinkResetsGaugesAndSearchesAgain() throws Exception {
		ObdModule module = ObdConnectTest.connect("OBDII");
		// A reading first moves prev_RPM to -52, so the later reset to -90 is a real change.
		module.reply("41 0C 1A F8");
		Harness.await(() -> BlueActivity.prev_RPM == -52, 5);
		BluetoothService link = BlueActivity.mChatService;

		module.lose();
		Harness.await(() -> BlueActivity.out.getText().toString().contains("OBD NOT CONNECTED"), 5);
		assertEquals(-90, BlueActivity.prev_RPM);
		Harness.await(() -> Harness.icon(BlueActivity.imageLed) == R.drawable.led_red, 5);
		assertEquals(0, link.getState());

		Harness.wait(2000);
		// Two seconds of looper time must be enough for mChatService to become a different object.
		assertNotSame(link, BlueActivity.mChatService);
	}
}
