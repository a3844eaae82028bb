/*
 * Sends the text typed in the dialog as one command line through I.out for the system chosen by
 * I.selectedID. A different message is shown for a sent command, a null I.out, and empty input.
 */
package com.welridor.taxitrackcab;

import android.content.DialogInterface;
import android.widget.EditText;

class SendCommandClickListener implements DialogInterface.OnClickListener {
	private final EditText input;
	final I.menuItemA2 menu;

	SendCommandClickListener(I.menuItemA2 menuItem, EditText edt) { 
		menu = menuItem;
		input = edt;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {	
		
		String tempstr = "";
		
		String value = input.getText().toString();
		  
		if(value.length()>0){
			  
		  if(I.out != null){ 
			  
		    // For input "ON", the line is "&&08_" followed by MyPhoneNumber, the selected
		    // TelePhoneIMEI and "ON", each ending with "_".
		    tempstr = "&&" +
		    		"08" + "_" +
		    		I.MyPhoneNumber + "_" +
		    		I.systemColl.get(I.selectedID).TelePhoneIMEI + "_" +			    		
		    		value + "_";
			  
		    I.out.println(tempstr); 
		    I.DisplayToast(I.BasicContext.getString(R.string.msg182));
		  }
		  else
		  {
		    I.DisplayToast(I.BasicContext.getString(R.string.msg149));
		  } 
		}
		else{
		  I.DisplayToast(I.BasicContext.getString(R.string.msg135));
		}
	}
}
