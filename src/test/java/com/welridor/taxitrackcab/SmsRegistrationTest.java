/*
 * Checks registration by incoming SMS. After the form sends the code, a new inbox message whose
 * body is the number, a tilde and I.randno registers the driver, saves the number, closes the form
 * and sends the setup lines. Sent messages, old messages and wrong codes do none of this.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsRegistrationTest {

	private static final String NUMBER = "306912345678";

	@Test
	public void codeArrivingBySmsRegistersTheDriver() throws Exception {
		try (ServerPeer server = new ServerPeer(2001)) {
			SmsInbox.install();
			RegistrationFormTest.setCountry("gr");
			Harness.start(false);
			server.accept(10);
			RegisterActivity form = Harness.open(RegisterActivity.class);
			RegistrationFormTest.fill("6912345678", "6912345678", "Nikos", "ABC1234");

			// The message is dated 1 s ahead so that it is newer than the form's sending.
			SmsInbox.add(SmsInbox.INBOX, "+" + NUMBER, NUMBER + "~" + I.randno, System.currentTimeMillis() + 1000);

			assertTrue(I.Registered);
			assertEquals(NUMBER, I.myPrefs.getString("MyPhoneNumber", ""));
			assertTrue(form.isFinishing());
			assertEquals("", I.txtStatus.getText().toString());
			server.expect("&&04_" + NUMBER + "_999306912345678_0_Nikos_ABC1234_", 5);
			server.expect("&&15_" + NUMBER + "_", 5);
		}
	}

	@Test
	public void onlyNewInboxMessagesAreHandedOn() {
		SmsInbox.install();
		RegistrationFormTest.setCountry("gr");
		Harness.start(false);
		Harness.open(RegisterActivity.class);
		RegistrationFormTest.fill("6912345678", "6912345678", "Nikos", "ABC1234");
		int code = I.randno;
		long now = System.currentTimeMillis();

		SmsInbox.add(SmsInbox.SENT, "+" + NUMBER, NUMBER + "~" + code, now + 1000);
		// A sent message and an inbox message a day old (86400000 ms) leave the code and the
		// registration as they were.
		SmsInbox.add(SmsInbox.INBOX, "+" + NUMBER, NUMBER + "~" + code, now - 86400000L);
		assertEquals(code, I.randno);
		assertFalse(I.Registered);

		SmsInbox.add(SmsInbox.INBOX, "+" + NUMBER, NUMBER + "~" + (code + 1) % 1000000, now + 1000);
		assertFalse(I.Registered);
		// A new message with a wrong code, code + 1 wrapped at 1000000, clears I.randno to 0.
		assertEquals(0, I.randno);
	}
}
