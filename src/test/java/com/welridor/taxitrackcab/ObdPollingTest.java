/*
 * Tests the gauges' polling once connected. With checkBox1 checked, the app sends a fixed cycle of
 * commands and turns answers into needle values. It also sends a command typed into editText1, and
 * it stops sending on back.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObdPollingTest {

	@Test
	public void pollingMovesNeedlesUntilBack() throws Exception {
		ObdModule module = ObdConnectTest.connect("KONNWEI KW902");
		BlueActivity gauges = (BlueActivity) BlueActivity.ProgramAct;

		// After checkBox1 is checked, the thirteen commands must arrive in exactly this order.
		BlueActivity.checkBox1.setChecked(true);

		String[] schedule = { "010C", "0104", "0111", "0111", "0111", "010C", "0104", "0111", "0111", "0111", "010D", "0104", "ATRV" };
		for (String command : schedule) {
			assertEquals(command, module.command(5));
		}

		module.reply("41 0C 1A F8");
		Harness.await(() -> BlueActivity.prev_RPM == -52, 5);
		module.reply("41 0D 3C");
		Harness.await(() -> BlueActivity.prev_KPH == -45, 5);
		// A NO DATA answer appears in the output as NODATA on its own line.
		module.reply("NO DATA");
		Harness.await(() -> BlueActivity.out.getText().toString().contains("NODATA\n"), 5);

		BlueActivity.editText1.setText("ATDP");
		gauges.findViewById(R.id.button2).performClick();
		// Skips polling commands still queued until the typed ATDP arrives.
		while (!module.command(5).equals("ATDP")) {
		}

		// After back, the send thread ends, the LED is red and no command comes for 1.5 s. After 4
		// s more of looper time, mChatService is still the same object, so no reconnect has
		// started.
		gauges.onBackPressed();
		assertTrue(gauges.isFinishing());
		Harness.await(() -> !BlueActivity.thrSendMessages.isAlive(), 5);
		assertEquals(R.drawable.led_red, Harness.icon(BlueActivity.imageLed));
		assertFalse(module.sendsWithin(1500));
		BluetoothService link = BlueActivity.mChatService;
		Harness.wait(4000);
		assertSame(link, BlueActivity.mChatService);
	}
}
