/*
 * Checks the server link. On start the app connects to port 2001 and sends its setup and &&15_
 * lines, and after 20 s of silence it shows msg192 and moves to port 9980. After a dropped socket
 * it reconnects, and it shows the connected icon again once a line arrives.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

	/**
	 * The setup line carries the phone, a 15-digit IMEI, 0, the name and the plate.
	 */
	private static final String SETUP = "&&04_" + Harness.PHONE + "_356938035643809_0_Nikos_ABC1234_";

	@Test
	public void linkIsSetUpSwitchesPortWhenSilentAndComesBack() throws Exception {
		try (ServerPeer server = new ServerPeer(2001); ServerPeer other = new ServerPeer(9980)) {
			Harness.start(true);
			server.accept(10);
			server.expect(SETUP, 5);
			server.expect("&&15_" + Harness.PHONE + "_", 5);
			Harness.await(() -> Harness.icon(I.imgServer) == R.drawable.server1, 5);

			Harness.wait(20000);
			assertEquals(Harness.text(R.string.msg192), Harness.toast());
			assertEquals(9980, I.MyServerPort);
			other.accept(10);
			other.expect(SETUP, 5);
			Harness.await(() -> Harness.icon(I.imgServer) == R.drawable.server1, 5);

			other.drop();
			Harness.await(() -> Harness.icon(I.imgServer) == R.drawable.server0, 5);
			other.accept(10);
			other.send("&&35_0_");
			Harness.await(() -> Harness.icon(I.imgServer) == R.drawable.server1, 5);
		}
	}
}
