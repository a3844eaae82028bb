/*
 * Keeps the given menu item in a field, but its click handler does nothing, so the button only
 * dismisses the dialog.
 */
package com.welridor.taxitrackcab;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final I.menuItemA2 menu;

	CancelClickListener(I.menuItemA2 menuItem) { 
		menu = menuItem;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {	
	}
}
