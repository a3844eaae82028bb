package com.welridor.taxitrackcab;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontHelper {

	/**
	 * Sets the typeface of the asset on every TextView under root, buttons and edit texts
	 * included.
	 */
	public static void applyFont(Context context, View root, String assetPath) {
		applyTypeface(root, Typeface.createFromAsset(context.getAssets(), assetPath));
	}

	private static void applyTypeface(View view, Typeface typeface) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTypeface(group.getChildAt(i), typeface);
			}
		}
	}
}
