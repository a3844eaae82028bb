/*
 * Holds a map point as x and y with a timestamp string, and stores that timestamp as whole minutes
 * since the epoch in DateinMins when it parses.
 */
package com.welridor.taxitrackcab;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class PointCustom {

   double x, y;
   Boolean isStationary = false;
   
   String date;   
   
   long DateinMins = 0;
   long MinsDiff = 0;
   
   SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
   
   public PointCustom(double x, double y, String date) {
      this.x = x;
      this.y = y;
      this.date = date;   
      
      // A null date throws here; an empty date, or one that fails the parse, leaves DateinMins at
      // 0.
      if(!date.isEmpty()){
    	  try {
			DateinMins = TimeUnit.MILLISECONDS.toMinutes(outputFormat.parse(date).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
      }
      
   }

   @Override
   public String toString() {
      return x + ", " + y;
   }
}
