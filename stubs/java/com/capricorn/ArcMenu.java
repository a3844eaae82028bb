// Stand-in for the ArcMenu library, which no registry serves: a plain menu made from XML. A
// centre toggle opens and closes a column of items; tapping an item runs its listener and
// closes the menu.
package com.capricorn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ArcMenu extends LinearLayout {

	private final TextView toggle;
	private boolean expanded = false;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		toggle = new TextView(context);
		toggle.setText("MENU");
		toggle.setTextColor(Color.WHITE);
		toggle.setBackgroundColor(Color.rgb(0, 90, 160));
		toggle.setGravity(Gravity.CENTER);
		toggle.setPadding(12, 12, 12, 12);
		toggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!expanded);
			}
		});
		addView(toggle);
	}

	public void setVisibleCenter(boolean visible) {
		toggle.setVisibility(visible ? VISIBLE : GONE);
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setVisibility(expanded ? VISIBLE : GONE);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				setExpanded(false);
			}
		});
		addView(item, getChildCount() - 1);
	}

	private void setExpanded(boolean open) {
		expanded = open;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != toggle) {
				child.setVisibility(open ? VISIBLE : GONE);
			}
		}
	}
}
