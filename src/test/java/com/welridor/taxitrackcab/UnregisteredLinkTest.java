/*
 * Checks an unregistered app on the link. The lock messages only switch the status text between
 * unregisteredlocked and unregistered, a fix sends no &&01_ report, and asking prices with
 * GasPriceTest.ask(6, 0) gives msg115.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnregisteredLinkTest {

	@Test
	public void unregisteredAppReportsNothingAndCannotAskPrices() throws Exception {
		try (ServerPeer server = new ServerPeer(2001)) {
			Harness.start(false);
			server.accept(10);

			server.send("&&35_1_");
			Harness.await(() -> Harness.text(R.string.unregisteredlocked).equals(I.txtStatus.getText().toString()), 5);
			server.send("&&35_0_");
			Harness.await(() -> Harness.text(R.string.unregistered).equals(I.txtStatus.getText().toString()), 5);

			Harness.fix(38.2466, 21.7346);
			// No report arrives within 1.5 s after the fix.
			assertNull(server.next("&&01_", 1500));

			GasPriceTest.ask(6, 0);
			assertEquals(Harness.text(R.string.msg115), Harness.toast());
		}
	}
}
