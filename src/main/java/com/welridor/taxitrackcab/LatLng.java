/*
 * A latitude and longitude pair held as boxed Doubles and set by the constructor.
 */
package com.welridor.taxitrackcab;

public class LatLng {

    Double Latitude;
    Double Longitude;

    public LatLng(double latitude, double longitude) {
    	Latitude = latitude;
    	Longitude = longitude;
    }
}
