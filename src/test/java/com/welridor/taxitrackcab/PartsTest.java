/*
 * Checks two widgets on their own: a repeating Timer whose start and stop calls can be repeated
 * without effect, and an AutoResizeTextView that lowers its text size until the text fits a fixed
 * box. Native graphics mode makes text measurement use real font metrics.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {

	@Test
	public void timerRunsOncePerIntervalWhileStarted() {
		AtomicInteger runs = new AtomicInteger();
		Timer timer = new Timer(1000, runs::incrementAndGet);
		timer.start();
		timer.start();
		// The count of 3 after 3500 ms means the first run comes one interval after start, at
		// 1000, 2000 and 3000, and that the second start added no second schedule.
		Harness.wait(3500);
		assertEquals(3, runs.get());
		timer.stop();
		timer.stop();
		Harness.wait(3000);
		assertEquals(3, runs.get());
		timer.start();
		Harness.wait(1000);
		assertEquals(4, runs.get());
	}

	@Test
	public void bannerTextShrinksToFitItsBox() {
		AutoResizeTextView text = new AutoResizeTextView(RuntimeEnvironment.getApplication());
		text.setMaxLines(2);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
		text.setText("Othonos Amalias 100, Patras, Achaia");
		text.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		text.layout(0, 0, 200, 60);

		assertTrue(text.getTextSize() < 100);
		// Rebuilds the layout at the 200 px width with the view's shrunk paint, so the line and
		// height checks test the size the view settled on.
		StaticLayout layout = new StaticLayout(text.getText(), text.getPaint(), 200, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
		assertTrue(layout.getLineCount() <= 2);
		assertTrue(layout.getHeight() <= 60);
	}
}
