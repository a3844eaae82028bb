/*
 * Registration screen that shows the terms dialog until the user has agreed, then collects the
 * phone number twice, the driver name and the plate. The register button checks the fields in
 * order. When all checks pass, request_registration_with_SIM copies the entries into
 * I.TempPhoneNumber, I.DriverName and I.PlateNo, fills in I.MyIMEI if it is empty, and passes the
 * number with a random code to I.sendSms. The text fields and the button are static, so that
 * method works only after onCreate has assigned them.
 */
package com.welridor.taxitrackcab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.security.SecureRandom;

public class RegisterActivity extends Activity {
	/**
	 * nextInt(1000000) gives a code from 0 to 999999, so it can have fewer than six digits, for
	 * example 4821.
	 */
	private static final SecureRandom codeRandom = new SecureRandom();
	static RegisterActivity registerActivity;
	public static EditText VPhoneNumber, VPhoneNumber1, VDriverName, VPlateNo;
	static Button btnRegister; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	   
	    // Show the terms dialog until the user has agreed once
	    if(!I.myPrefs.getBoolean("EULA", false)){
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(I.BasicContext.getString(R.string.termstitle))
            .setMessage(I.BasicContext.getString(R.string.termsmsg))
            .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {                                  
                	I.editor.putBoolean("EULA", true);
                	I.editor.commit();
                	dialogInterface.dismiss();
                }

            })
            .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                	// getInstance() returns the activity stored later in onCreate; by the time the
                	// button is tapped, onCreate has finished, so the field is set.
                	getInstance().finish(); 
                }
            });
            builder.create().show();
	    }
	    
	    // The layout is set whether or not the dialog shows, so the form sits behind the terms
	    // dialog.
	    setContentView(R.layout.registersim);
	    registerActivity = this;
	    
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        VPhoneNumber = (EditText) findViewById(R.id.VPhoneNumber);
        VPhoneNumber1 = (EditText) findViewById(R.id.VPhoneNumber1);
        VDriverName = (EditText) findViewById(R.id.VDriverName);
        VPlateNo = (EditText) findViewById(R.id.VPlateNo);

        btnRegister = (Button) findViewById(R.id.btnRegister);
        
        btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The match is checked first, so two empty numbers pass here and are then stopped
				// by the empty check.
				if(VPhoneNumber.getText().toString().equals(VPhoneNumber1.getText().toString())){
					
			  		if(VPhoneNumber.getText().toString().equals("")){							
			  			I.DisplayToast(I.BasicContext.getString(R.string.msg94));
			  		}
			  		else{
			  			if(VDriverName.getText().toString().equals("")){							
				  			I.DisplayToast(I.BasicContext.getString(R.string.msg193));
			  			}
			  			else{
			  				if(VPlateNo.getText().toString().equals("")){							
					  			I.DisplayToast(I.BasicContext.getString(R.string.msg194));
			  				}	
			  				else{
			  					RegisterActivity.request_registration_with_SIM();
			  				}					
			  			}
			  		}
				}
		  		else{
		  			I.DisplayToast(I.BasicContext.getString(R.string.msg162));
		  		}
			}
        });
	}
	
	public static void request_registration_with_SIM()
	{		
	   I.randno = codeRandom.nextInt(1000000);	
	   I.TempPhoneNumber = I.convert_phone_number(VPhoneNumber.getText().toString());
	   
	   I.DriverName =  VDriverName.getText().toString();
	   I.PlateNo = VPlateNo.getText().toString();
	   
	   // Without a device IMEI, derive a 15-character one from the phone number
	   if(I.MyIMEI == null || I.MyIMEI.equals("")){
		  // The fifteen 9s make the string at least 15 characters long, so the substring below
		  // never starts at a negative index; a number of 15 or more characters drops every 9.
		  I.MyIMEI = "999999999999999" + I.TempPhoneNumber;
	   	  // Keeps the last 15 characters, so a number shorter than 15 is padded with 9s. Example:
	   	  // "301234567890" becomes "999301234567890".
	   	  I.MyIMEI = I.MyIMEI.substring(I.MyIMEI.length() - 15); 
		  I.write_Parameters_toPreferences(); 				  
	   }
		   
	   // The destination gets a leading "+", and the message is the number and code joined by "~",
	   // for example "301234567890~4821".
	   I.sendSms("+" + I.TempPhoneNumber, I.TempPhoneNumber + "~" +  Integer.toString(I.randno), false);
	   
	   // Hiding the button stops further taps from sending another code.
	   btnRegister.setVisibility(View.INVISIBLE);
	}

	public static RegisterActivity getInstance() {
	    return registerActivity;
	}
}
