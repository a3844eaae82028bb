package com.welridor.taxitrackcab;

/**
 * Web Mercator conversions with 256-pixel tiles. Results go into fields, so each call overwrites
 * the previous result.
 */
public class GraphicsFunc {

	double rLat, rLon;
	
	int pixelX;
	int pixelY;
	int tileX;
	int tileY;
	
	private static final double EarthRadius = 6378137;
	/**
	 * At ±85.05112878 the projected map is square. Beyond it, y would fall outside 0..1.
	 */
	private static final double MinLatitude = -85.05112878;
	private static final double MaxLatitude = 85.05112878;
	private static final double MinLongitude = -180;
	private static final double MaxLongitude = 180;

	/* 
	 Converts a point from latitude/longitude WGS-84 coordinates (in degrees)
	 into pixel XY coordinates at a specified level of detail.
	 Parameters: 
	 latitude - Latitude of the point, in degrees.
	 longitude - Longitude of the point, in degrees.
	 levelOfDetail - Level of detail.
	 The result is stored in pixelX and pixelY.
	  */
	
	void LatLongToPixelXY1(double latitude, double longitude, int levelOfDetail)
	{
	    latitude = Clip(latitude, MinLatitude, MaxLatitude);
	    longitude = Clip(longitude, MinLongitude, MaxLongitude);

	    double x = (longitude + 180.0) / 360.0; 
	    double sinLatitude = Math.sin((float)(latitude * Math.PI / 180.0));
	    double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4.0 * Math.PI);

	    // The map is 256·2^level pixels wide, so level 1 gives 512.
	    double mapSize = 256.0 * Math.pow(2, levelOfDetail);

	    // Adding 0.5 before the int cast rounds to the nearest pixel, and the clip keeps it within
	    // 0..mapSize-1. Longitude 0 at level 1: 0.5·512+0.5 = 256.5, giving 256.
	    pixelX = (int) Clip(x * mapSize + 0.5, 0, mapSize - 1);
	    pixelY = (int) Clip(y * mapSize + 0.5, 0, mapSize - 1);
	}
	
	/*
	Converts a pixel from pixel XY coordinates at a specified level of detail
	into latitude/longitude WGS-84 coordinates (in degrees).
	Parameters: 
	pixelX   - X coordinate of the point, in pixels. 
	pixelY   - Y coordinates of the point, in pixels. 
	levelOfDetail   - Level of detail. 
	The result is stored in rLat and rLon.
	 */
	
	void PixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail)
	{
	    double mapSize = 256.0 * Math.pow(2, levelOfDetail);
	    // Centred so that pixel 0 maps to -0.5, which gives rLon = -180.
	    double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;

	    double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);
        // Inverse of the Mercator y formula. At y = 0 (the map middle), atan(1) = π/4, so rLat =
        // 90 - 90 = 0.
        rLat = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        rLon = 360 * x;
	}
	
	//Clips a number to the specified minimum and maximum values.
	public double Clip(double n, double minValue, double maxValue)
	{
	    return Math.min(Math.max(n, minValue), maxValue);
	}
	
	/*
	 * Converts a point from latitude/longitude WGS-84 coordinates (in degrees) 
	 * into tile XY coordinates at a specified level of detail.
	 */
	
	void LatLongToTileXY(double latitude, double longitude, int levelOfDetail)
	{
	    latitude = Clip(latitude, MinLatitude, MaxLatitude);
	    longitude = Clip(longitude, MinLongitude, MaxLongitude);

	    double x = (longitude + 180) / 360; 
	    double sinLatitude = Math.sin((float)(latitude * Math.PI / 180));
	    double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

	    double mapSize = 256.0 * Math.pow(2, levelOfDetail);
	    pixelX = (int) Clip(x * mapSize + 0.5, 0, mapSize - 1);
	    pixelY = (int) Clip(y * mapSize + 0.5, 0, mapSize - 1);

	    // 256 pixels per tile, so pixelX 300 gives tileX 1.
	    tileX = pixelX / 256;
	    tileY = pixelY / 256;
	}
}
