/*
 * Tests the server's lock and message commands on one connection from the test server on port
 * 2001. "&&35_" with 1 or 0 sets or clears the lock, seen in the status text and the Lock
 * preference, and posts no notification. "&&81_" with LOCK, UNLOCK or MESSAGE, and "&&82_" with a
 * sender and text, each post one notification. The test waits on the notification count, so counts
 * 1 to 4 only hold in this order, and messages with empty text must post none.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Reads all posted notifications from Robolectric's NotificationManager shadow.
	 */
	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/**
	 * Returns the text of the last notification in the list. It throws when there is none, so
	 * callers first wait for the count.
	 */
	private static String lastNotification() {
		List<Notification> all = notifications();
		return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Waits up to 5 s for the status text to equal the given text exactly; it is empty when
	 * unlocked.
	 */
	private static void status(String text) {
		Harness.await(() -> text.equals(I.txtStatus.getText().toString()), 5);
	}

	@Test
	public void serverLocksUnlocksAndSendsMessages() throws Exception {
		try (ServerPeer server = new ServerPeer(2001)) {
			Harness.start(true);
			server.accept(10);
			// The app's first line must be "&&15_" before the test sends anything.
			server.expect("&&15_", 5);

			server.send("&&35_1_");
			status(Harness.text(R.string.locked));
			Harness.await(() -> I.myPrefs.getBoolean("Lock", false), 5);
			server.send("&&35_0_");
			status("");
			Harness.await(() -> !I.myPrefs.getBoolean("Lock", true), 5);
			// A lock set and cleared by "&&35_" leaves no notification.
			assertEquals(0, notifications().size());

			// "&&81_LOCK_" locks like "&&35_1_" but also posts a notification with the lock text.
			server.send("&&81_LOCK_");
			Harness.await(() -> notifications().size() == 1, 5);
			status(Harness.text(R.string.locked));
			assertTrue(I.myPrefs.getBoolean("Lock", false));
			assertEquals(Harness.text(R.string.lock), lastNotification());
			server.send("&&81_UNLOCK_");
			Harness.await(() -> notifications().size() == 2, 5);
			status("");
			assertEquals(Harness.text(R.string.unlock), lastNotification());

			// The MESSAGE with empty text comes first. The count must go to 3 with the second text
			// in both the dialog and the notification, so the empty one posts nothing.
			server.send("&&81_MESSAGE_");
			server.send("&&81_MESSAGE_Go to the airport_");
			Harness.await(() -> notifications().size() == 3, 5);
			AlertDialog message = Harness.dialog();
			assertEquals("Go to the airport", shadowOf(message).getMessage().toString());
			assertEquals("Go to the airport", lastNotification());

			// "&&82_" carries a sender before the text. The dialog title is the msg178 string, and
			// the message is the text.
			server.send("&&82_Center_");
			server.send("&&82_Center_Traffic on the ring road_");
			Harness.await(() -> notifications().size() == 4, 5);
			message = Harness.dialog();
			assertEquals(Harness.text(R.string.msg178), shadowOf(message).getTitle().toString());
			assertEquals("Traffic on the ring road", shadowOf(message).getMessage().toString());
			assertEquals("Traffic on the ring road", lastNotification());
		}
	}
}
