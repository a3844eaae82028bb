/*
 * Exercises the registration screen: the terms dialog that must be agreed once, the order of form
 * checks, the code SMS that a valid form sends, the manual code dialog and the phone number rules.
 * fill writes the form's static fields and presses register, so each check reads state kept in
 * statics of RegisterActivity and I.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFormTest {

	static void fill(String number, String again, String name, String plate) {
		RegisterActivity.VPhoneNumber.setText(number);
		RegisterActivity.VPhoneNumber1.setText(again);
		RegisterActivity.VDriverName.setText(name);
		RegisterActivity.VPlateNo.setText(plate);
		RegisterActivity.btnRegister.performClick();
	}

	static void setCountry(String iso) {
		TelephonyManager manager = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Sets the network country ISO on the shadowed telephony service;
		// validFormSendsTheCodeBySms uses "gr" to get the 30 prefix.
		shadowOf(manager).setNetworkCountryIso(iso);
	}

	@Test
	public void termsAreAskedUntilAgreed() {
		Harness.start(false);
		RegisterActivity first = Harness.open(RegisterActivity.class);
		AlertDialog terms = Harness.dialog();
		assertEquals(Harness.text(R.string.termstitle), shadowOf(terms).getTitle().toString());
		assertEquals(Harness.text(R.string.termsmsg), shadowOf(terms).getMessage().toString());

		// Declining finishes the activity; agreeing on the next open stores EULA true.
		terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idle();
		assertTrue(first.isFinishing());

		first.startActivity(new Intent(first, RegisterActivity.class));
		Harness.open(RegisterActivity.class);
		terms = Harness.dialog();
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertTrue(I.myPrefs.getBoolean("EULA", false));

		// Once EULA is stored, a third open shows no new dialog, so the count of shown dialogs
		// stays the same.
		int shown = ShadowDialog.getShownDialogs().size();
		first.startActivity(new Intent(first, RegisterActivity.class));
		Harness.open(RegisterActivity.class);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void formIsCheckedInOrder() {
		Harness.start(false);
		Harness.open(RegisterActivity.class);
		// The SMS manager keeps the last message of the tests before.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();

		// The first case has mismatched numbers and an empty name and plate, yet it gets msg162,
		// so the match check runs before the empty checks. After that, all fields empty gives
		// msg94, a missing name msg193 and a missing plate msg194.
		fill("6912345678", "6912345679", "", "");
		assertEquals(Harness.text(R.string.msg162), Harness.toast());
		fill("", "", "", "");
		assertEquals(Harness.text(R.string.msg94), Harness.toast());
		fill("6912345678", "6912345678", "", "");
		assertEquals(Harness.text(R.string.msg193), Harness.toast());
		fill("6912345678", "6912345678", "Nikos", "");
		assertEquals(Harness.text(R.string.msg194), Harness.toast());
		// No failed check sends an SMS or hides the button.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals(View.VISIBLE, RegisterActivity.btnRegister.getVisibility());
	}

	@Test
	public void validFormSendsTheCodeBySms() {
		setCountry("gr");
		Harness.start(false);
		Harness.open(RegisterActivity.class);

		fill("691 234 5678", "691 234 5678", "Nikos", "ABC1234");

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Spaces are stripped and the prefix 30 is added, giving +306912345678; the body is that
		// number, a tilde and I.randno.
		assertEquals("+306912345678", sms.getDestinationAddress());
		assertEquals("306912345678~" + I.randno, sms.getText());
		// I.MyIMEI becomes 999 followed by the 12-digit number, 15 digits in all.
		assertEquals("999306912345678", I.MyIMEI);
		assertEquals(View.INVISIBLE, RegisterActivity.btnRegister.getVisibility());
	}

	@Test
	public void shortNumberWithoutImeiStillGivesAFullOne() {
		Harness.start(false);
		Harness.open(RegisterActivity.class);

		fill("12345", "12345", "Nikos", "ABC1234");

		assertEquals("+12345", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// With no country set, the number keeps its 5 digits, and I.MyIMEI is padded on the left
		// with nines to 15: ten nines, then 12345.
		assertEquals("999999999912345", I.MyIMEI);
	}

	@Test
	public void manualCodeDialogKeepsAWrongCodeOut() {
		Harness.start(false);
		Harness.open(RegisterActivity.class);
		fill("6912345678", "6912345678", "Nikos", "ABC1234");

		I.btnTaxiState.performClick();
		AlertDialog code = Harness.dialog();
		assertEquals(Harness.text(R.string.msg183), shadowOf(code).getTitle().toString());
		((EditText) shadowOf(code).getView()).setText("");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		// An empty code gives the msg135 toast; the wrong code entered next leaves I.Registered
		// false.
		assertEquals(Harness.text(R.string.msg135), Harness.toast());

		I.btnTaxiState.performClick();
		code = Harness.dialog();
		((EditText) shadowOf(code).getView()).setText("1234567");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertFalse(I.Registered);
	}

	@Test
	public void phoneNumberRules() {
		I.MyCountryCode = "GR";
		// The plus sign, spaces and dashes are removed, so +30 691-234-5678 gives 306912345678,
		// and the 0030 form gives the same.
		assertEquals("306912345678", I.convert_phone_number("+30 691-234-5678"));
		assertEquals("306912345678", I.convert_phone_number("0030 6912345678"));
		assertEquals("001234567890123", I.convert_phone_number("001234567890123"));
		assertEquals("306912345678", I.convert_phone_number("6912345678"));
		// Letters in the number give an empty result.
		assertEquals("", I.convert_phone_number("69123abc78"));
		I.MyCountryCode = "GB";
		// Under GB the leading 0 gives way to 44.
		assertEquals("447911123456", I.convert_phone_number("07911123456"));
		I.MyCountryCode = "";
		assertEquals("6912345678", I.convert_phone_number("6912345678"));

		// A leading 06 under HU becomes 36, a US number that already starts with 1 stays as it is,
		// and an ES number gets 34 in front.
		assertEquals("36301234567", I.createInternationalPhoneNumber("HU", "06301234567"));
		assertEquals("12025550123", I.createInternationalPhoneNumber("US", "12025550123"));
		assertEquals("34612345678", I.createInternationalPhoneNumber("ES", "612345678"));
	}
}
