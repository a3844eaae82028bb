/*
 * Tests opening the OBD gauges from the engine icon and connecting to a bonded module. ObdLinkTest
 * and ObdPollingTest share connect. It launches the app, puts a bonded module in range and accepts
 * the first-time dialog. It then opens BlueActivity, waits for the connected text, checks the
 * seven setup commands in order, and answers the last one until the LED shows green.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ObdConnectTest {

	/** Opens the gauges from the engine icon, through the first-time dialog, and connects. */
	static ObdModule connect(String name) throws Exception {
		Harness.start(true);
		// The module is set up before the click, so the adapter is on and lists the device as
		// bonded when the gauges look for it.
		ObdModule module = new ObdModule(name, true);
		I.imgengine.performClick();
		AlertDialog first = Harness.dialog();
		assertEquals(Harness.text(R.string.msg195), shadowOf(first).getTitle().toString());
		assertEquals(Harness.text(R.string.msg196), shadowOf(first).getMessage().toString());
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		Harness.open(BlueActivity.class);
		Harness.wait(2000);
		Harness.await(() -> BlueActivity.out.getText().toString().contains("OBD CONNECTED"), 5);
		// listen starts only after the connected text shows, and the commands are then read in the
		// order the app writes them.
		module.listen();
		for (String command : new String[] { "ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0", "0100" }) {
			assertEquals(command, module.command(5));
		}
		module.reply("41 00 BE 3F A8 13");
		Harness.await(() -> Harness.icon(BlueActivity.imageLed) == R.drawable.led_green, 5);
		return module;
	}

	@Test
	public void engineIconOpensGaugesThatConnectToTheModule() throws Exception {
		connect("OBDII");
		assertTrue(BlueActivity.bln_powered);
		assertTrue(I.myPrefs.getBoolean("OBDset", false));
		assertTrue(BlueActivity.out.getText().toString().contains("4100BE3FA813"));

		// With OBDset now stored, a second click opens the gauges with no new dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		I.imgengine.performClick();
		Harness.open(BlueActivity.class);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
