/*
 * Reverse-geocodes the coordinates captured at construction through I.gc and keeps only the first
 * match in I.address. It then posts a popupmsg3 update that shows either a "thoroughfare,
 * sub-thoroughfare, locality" string or the not-found text. When Geocoder.isPresent() is false
 * nothing happens, and any throwable is printed rather than passed on.
 */
package com.welridor.taxitrackcab;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

class AddressLookupRunnable implements Runnable {
    private final double lat;
    private final double lon;
    
    AddressLookupRunnable(double lat, double lon){
    	this.lat = lat;
    	this.lon = lon;
    }
    
    @Override
    public void run() {			   
		  try{
			if(Geocoder.isPresent()){
			  try
			  {   
				  // The waiting text is shown before the lookup, which may block, so it stays
				  // visible until the posted update replaces it.
				  I.strAddress = I.BasicContext.getString(R.string.wait);
				  I.recreateTextView();
				  
				  // No match (null or an empty list) leaves address null, which shows "not found".
				  List<Address> found = I.gc.getFromLocation(lat, lon, 1);
				  I.address = (found == null || found.isEmpty()) ? null : found.get(0);
						   
				  // Update the address text on the UI thread
				  I.popupmsg3.post(new Runnable() 
				  {		
						@Override
						public void run() {
							
						  if( I.address != null ){										  
							  I.strAddress = I.address.getThoroughfare() + ", " + I.address.getSubThoroughfare() + ", " + I.address.getLocality();
							  I.recreateTextView();
							  
							  I.popupmsg3.setText(I.strAddress);
						  }
						  else{
							  I.strAddress = I.BasicContext.getString(R.string.msg140);
							  I.recreateTextView();
							  
							  // strAddress keeps the not-found text while the popup itself is
							  // emptied.
							  I.popupmsg3.setText("");
						  }						
					}
				  });						     
			  }
			  catch(IOException e)
			  { 
			   e.printStackTrace();
			  }				   
			 }		
		}            
		catch(Throwable a){
		 a.printStackTrace();
		}
	}
}
