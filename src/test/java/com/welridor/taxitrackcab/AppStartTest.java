/*
 * Starts the app through Harness, unregistered and then registered as the test names show, and
 * checks what each start shows. The first test checks the map, the free-state button, the zoom
 * buttons, the toggle and the unregistered status. The second checks a logo screen that finishes
 * on one touch and leaves an empty status.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void unregisteredStartShowsMainScreenAndRegistration() {
		I app = Harness.start(false);

		Harness.open(RegisterActivity.class);
		assertTrue(app.findViewById(R.id.OSMmap) instanceof MapView);
		assertEquals(View.VISIBLE, app.findViewById(R.id.OSMmap).getVisibility());
		assertEquals("FREE", I.btnTaxiState.getText().toString());
		assertEquals(View.VISIBLE, I.zoomInButton.getVisibility());
		assertEquals(View.VISIBLE, I.zoomOutButton.getVisibility());
		// The toggle is taken as the last child of arcMenu2.
		TextView toggle = (TextView) I.arcMenu2.getChildAt(I.arcMenu2.getChildCount() - 1);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		assertEquals(Harness.text(R.string.unregistered), I.txtStatus.getText().toString());
	}

	@Test
	public void registeredStartShowsLogoUntilTouched() {
		Harness.start(true);

		LogoActivity logo = Harness.open(LogoActivity.class);
		assertFalse(logo.isFinishing());
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN, with no up, is enough to finish the logo.
		logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertTrue(logo.isFinishing());
		assertEquals("", I.txtStatus.getText().toString());
	}
}
