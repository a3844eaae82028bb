/*
 * Shows a full-screen, portrait, untitled layout that closes itself at the first touch. onCreate
 * stores the instance in a static field that getInstance returns, and nothing here clears that
 * field after finish.
 */
package com.welridor.taxitrackcab;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class LogoActivity extends Activity {
	
	static LogoActivity logoActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.tab8);
	    
	    logoActivity = this;
	   
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Finishing on ACTION_DOWN means the press itself ends the screen, before any release.
			finish();
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return false;
	}
	
	public static LogoActivity getInstance() {
	    return logoActivity;
	}
}
