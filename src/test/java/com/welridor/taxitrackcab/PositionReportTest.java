/*
 * Checks that the first GPS fix centres the map at zoom 16 while a later fix leaves the centre
 * alone. It also checks that &&01_ position reports stay off the link while the server's &&35_1_
 * holds I.Lock, and that they resume after &&35_0_.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionReportTest {

	@Test
	public void fixCentresOnceAndReportsGoOutUnlessLocked() throws Exception {
		// A zone away from UTC shows that the report's time field is written in UTC, not local
		// time.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
		try (ServerPeer server = new ServerPeer(2001)) {
			Harness.start(true);
			server.accept(10);
			server.expect("&&15_", 5);
			server.send("&&35_1_");
			Harness.await(() -> I.Lock, 5);

			Harness.fix(38.2466, 21.7346);
			assertEquals(16, I.zoomL);
			assertEquals(38.2466, I.OSMmap.getMapCenter().getLatitude(), 0.001);
			assertEquals(R.drawable.gps1, Harness.icon(I.imgGps));
			assertNull(server.next("&&01_", 1500));

			Harness.fix(38.2566, 21.7446);
			assertEquals(38.2466, I.OSMmap.getMapCenter().getLatitude(), 0.001);

			server.send("&&35_0_");
			String report = server.expect("&&01_", 12);
			String[] fields = report.split("_");
			assertEquals(Harness.PHONE, fields[1]);
			SimpleDateFormat utc = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			assertTrue(Math.abs(utc.parse(fields[2]).getTime() - System.currentTimeMillis()) < 60000);
			// After the time come the field 1, the latest fix 38.2566 and 21.7446, and 1.
			assertEquals("_1_38.2566_21.7446_1__", report.substring(report.indexOf(fields[2]) + fields[2].length()));
			// A second report within 12 s shows that reports repeat.
			server.expect("&&01_", 12);
		}
	}
}
