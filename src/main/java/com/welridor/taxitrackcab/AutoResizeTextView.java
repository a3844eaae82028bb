/*
 * Fits a TextView's text by binary-searching a pixel size between 8 and the last size set through
 * setTextSize, laying the text out off-screen with a StaticLayout at each trial size. A resize
 * runs when the view's size changes, when the text changes and when a new maximum is set. Results
 * are cached by text and available size until the maximum or the cache setting changes.
 */
package com.welridor.taxitrackcab;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView that shrinks its text, from the size last set, until the text fits its width,
 * its height and its maximum lines.
 */
public class AutoResizeTextView extends TextView {

	/**
	 * Lower bound of the search, in pixels; text that does not fit even at this size is still
	 * shown at it.
	 */
	private static final float MIN_TEXT_SIZE = 8;

	private float maxTextSize;
	private boolean enableSizeCache = true;
	private final Map<String, Float> sizeCache = new HashMap<String, Float>();

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	public void setEnableSizeCache(boolean enable) {
		enableSizeCache = enable;
		sizeCache.clear();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Records the caller's size as the ceiling; resizeText sets sizes through super, so the
		// shrunken size never overwrites this ceiling.
		maxTextSize = getTextSize();
		sizeCache.clear();
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w, h);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth(), getHeight());
	}

	private void resizeText(int width, int height) {
		int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		// Before the first layout the width and height are zero, so nothing is measured until
		// onSizeChanged brings a real size.
		if (availableWidth <= 0 || availableHeight <= 0 || text == null || text.length() == 0) {
			return;
		}
		String key = text + "|" + availableWidth + "|" + availableHeight;
		Float size = enableSizeCache ? sizeCache.get(key) : null;
		if (size == null) {
			// Binary search for the largest size that fits.
			float low = MIN_TEXT_SIZE;
			float high = maxTextSize;
			// Stops once the bounds are half a pixel apart: from 8 and 40 the gap goes 32, 16, 8,
			// 4, 2, 1, 0.5, so there are six trials.
			while (high - low > 0.5f) {
				float middle = (low + high) / 2;
				if (fits(text, middle, availableWidth, availableHeight)) {
					low = middle;
				} else {
					high = middle;
				}
			}
			size = fits(text, high, availableWidth, availableHeight) ? high : low;
			if (enableSizeCache) {
				sizeCache.put(key, size);
			}
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private boolean fits(CharSequence text, float size, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		return layout.getLineCount() <= getMaxLines() && layout.getHeight() <= height;
	}
}
