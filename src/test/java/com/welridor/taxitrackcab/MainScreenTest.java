/*
 * Tests controls on the main map screen: the zoom buttons, the arc menu, the free/disabled state
 * button, and a second back press closing the screen. Each test launches registered through
 * Harness.start and works through static views and fields of I. arcItem opens the arc menu with
 * its last child, the toggle, then clicks an item by position. It checks that the item is shown
 * while the menu is open and gone after the click.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static void arcItem(int position) {
		// The toggle is the last child; the items come before it and are counted from 0.
		View toggle = I.arcMenu2.getChildAt(I.arcMenu2.getChildCount() - 1);
		toggle.performClick();
		View item = I.arcMenu2.getChildAt(position);
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
		assertEquals(View.GONE, item.getVisibility());
		Harness.idle();
	}

	@Test
	public void zoomButtonsStayWithinOneToTwentyOne() {
		Harness.start(true);
		// The map starts at zoom 6. One click gives 7, and 20 more would reach 27, but the label
		// stops at 21; 30 zoom-outs stop at 1.
		assertEquals("6", I.txtZoom.getText().toString());

		I.zoomInButton.performClick();
		assertEquals("7", I.txtZoom.getText().toString());
		for (int k = 0; k < 20; k++) {
			I.zoomInButton.performClick();
		}
		assertEquals("21", I.txtZoom.getText().toString());
		for (int k = 0; k < 30; k++) {
			I.zoomOutButton.performClick();
		}
		assertEquals("1", I.txtZoom.getText().toString());
	}

	@Test
	public void arcMenuMovesAndTurnsTheMap() {
		Harness.start(true);
		// centerLatitude is moved away from home so the move back to home shows in the map center.
		I.centerLatitude = 40.0;

		arcItem(0);
		assertEquals(Harness.text(R.string.msg28), Harness.toast());
		assertEquals(I.homeLatitude, I.OSMmap.getMapCenter().getLatitude(), 0.001);

		// With no GPS fix yet, item 1 only shows the msg29 toast.
		arcItem(1);
		assertEquals(Harness.text(R.string.msg29), Harness.toast());

		// After a fix, the same item sets centerLatitude and the map center to the fix and shows
		// msg30.
		Harness.fix(38.2466, 21.7346);
		I.centerLatitude = 40.0;
		arcItem(1);
		assertEquals(Harness.text(R.string.msg30), Harness.toast());
		assertEquals(38.2466, I.centerLatitude, 0.0001);
		assertEquals(21.7346, I.OSMmap.getMapCenter().getLongitude(), 0.001);

		// Items 4 and 5 set SelRotation to 1 and back to 0, each with its own toast.
		arcItem(4);
		assertEquals(Harness.text(R.string.msg146), Harness.toast());
		assertEquals(1, I.SelRotation);

		arcItem(5);
		assertEquals(Harness.text(R.string.msg145), Harness.toast());
		assertEquals(0, I.SelRotation);
	}

	@Test
	public void stateButtonSwitchesBetweenFreeAndDisabled() {
		Harness.start(true);
		// A registered launch starts in state 1. Each click swaps between 0 with DISABLED and 1
		// with FREE, each with its own background drawable.
		assertEquals(1, I.TaxiState);

		I.btnTaxiState.performClick();
		assertEquals(0, I.TaxiState);
		assertEquals("DISABLED", I.btnTaxiState.getText().toString());
		assertEquals(R.drawable.buttondisabled, shadowOf(I.btnTaxiState.getBackground()).getCreatedFromResId());

		I.btnTaxiState.performClick();
		assertEquals(1, I.TaxiState);
		assertEquals("FREE", I.btnTaxiState.getText().toString());
		assertEquals(R.drawable.buttonfree, shadowOf(I.btnTaxiState.getBackground()).getCreatedFromResId());
	}

	@Test
	public void secondBackWithinTwoSecondsCloses() {
		I app = Harness.start(true);

		// The first back press only shows the msg98 toast.
		app.onBackPressed();
		assertEquals(Harness.text(R.string.msg98), Harness.toast());
		assertFalse(app.isFinishing());
		// After 2.1 s, past two seconds, the next press counts as a first press again and closes
		// nothing. The press right after it, within two seconds, finishes the activity.
		Harness.wait(2100);
		app.onBackPressed();
		assertFalse(app.isFinishing());

		app.onBackPressed();
		assertTrue(app.isFinishing());
	}
}
