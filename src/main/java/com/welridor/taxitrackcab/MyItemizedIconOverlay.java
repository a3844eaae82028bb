/*
 * Draws extra layers over an osmdroid map and turns presses on the map into selections. When
 * I.Registered is set, draw paints orange axes through the screen centre, fuel-station icons with
 * price boxes, the device's own marker with an accuracy circle, a directions line, and each
 * tracked system's trail with a status dot, heading tick and number. onTouchEvent hit-tests a
 * press against system positions, fuel stations and the own last position, then opens a pie menu
 * or shows a fuel info panel on release. Both paths read and write static fields of I: the
 * collections, the selected indices, the zoom level and the map centre. The scale and double-tap
 * listeners set scale_detect, and draw checks it to leave the axes out during a pinch or just
 * after a double tap.
 */
package com.welridor.taxitrackcab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Extends ItemizedIconOverlay so the base class still draws its own items. onTouchEvent returns
 * false, so the map and other overlays still receive every event and panning and zooming keep
 * working.
 */
public class MyItemizedIconOverlay extends ItemizedIconOverlay<OverlayItem>
                                   implements View.OnTouchListener {

	private static final int CIRCLE_RADIUS=20;
	/**
	 * Dash phase shared by drawMyDirections and drawSystemsRoute. Each route drawn lowers it by
	 * one, so on each frame the arrow stamps start at a new offset along the line.
	 */
	private float mPhase;
	/**
	 * These four effects are rebuilt on every call of the two route drawers. Each frame replaces
	 * the objects held here.
	 */
	PathEffect cornerEffect;
	PathEffect dashEffect;
	PathEffect pathDashEffect;	
	PathEffect composeEffect;
	int counterText=0;
	/**
	 * True from onScaleBegin to onScaleEnd, and for 500 ms after a double tap. While it is set,
	 * draw does not paint the axes.
	 */
	private boolean scale_detect=false;
	static final int NONE = 0;
	/**
	 * Both detectors are built during field initialisation with I.BasicContext, so that context
	 * must already be set when this overlay is constructed.
	 */
	ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(I.BasicContext,new simpleOnScaleGestureListener());
	GestureDetector mGestureDetector = new GestureDetector(I.BasicContext,new MapViewGestureDetectorListener());
	
	public MyItemizedIconOverlay(List<OverlayItem> pList,
			                     OnItemGestureListener<OverlayItem> pOnItemGestureListener,
			                     ResourceProxy pResourceProxy) {
		super(pList, pOnItemGestureListener, pResourceProxy);		
		// The double-tap listener has to be attached here, because the listener passed to the
		// GestureDetector constructor only implements OnGestureListener.
		mGestureDetector.setOnDoubleTapListener(new MapViewDoubleClickListener());		
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		
			// The base class draws its items first, so every layer painted below appears on top of
			// them.
			super.draw(canvas, mapview, shadow);			
			Paint paint = new Paint();
			paint.setTypeface(I.font);
			
			canvas.save();
				if(I.SelRotation!=0) {
					if(I.SelRotation==1) {
						canvas.rotate((float)I.Rotation_angle, I.m_width/2, I.m_height/2);
					}
				}
			canvas.restore();
			
			canvas.save();
				if(I.SelRotation==1) {
					// Uses the Rotation_angle that drawMyRoute computed from the last two track
					// points on an earlier frame, because drawMyRoute runs later in this method.
					I.OSMmap.setMapOrientation((float)(-I.Rotation_angle));
				}
				
				// Runs on every frame, so while its condition holds the map keeps re-centring on
				// the newest own track point.
				autoPan();
							
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				paint.setTypeface(I.fontB);
				paint.setColor(Color.BLACK);				
								
				paint.setTextSize(24);
				if(I.Registered) {
					// Leaves the axes out while a pinch or a recent double tap has scale_detect
					// set.
					if(!scale_detect) {
						draw_axes(canvas,paint);
					}

					// One try covers all four drawers, so an exception in one skips the rest for
					// this frame. The call order sets the stacking: fuel icons at the bottom and
					// system trails on top.
					try {
						drawGas(canvas,paint);
						drawMyRoute(canvas,paint);
						drawMyDirections(canvas,paint);
						drawSystemsRoute(canvas,paint);
					}
					catch(Exception extError) {
						extError.printStackTrace();
					}
				}
			canvas.restore();
	}
	
	/**
	 * Overrides the base handler without calling it, so taps never reach the item gesture
	 * listener. Returning true marks the tap as handled.
	 */
	@Override
    public boolean onSingleTapUp(MotionEvent event, MapView mapView){
        return true;
    }
		
	/**
	 * Feeds both gesture detectors, and when I.SelRotation is 0 runs the DOWN/UP/MOVE logic. After
	 * that it always refreshes the centre fields and I.zoomL from the map.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event,MapView mapView) {		
		
		int k;
		
		// Every event reaches the detectors first and regardless of SelRotation, so scale_detect
		// is kept up to date in every mode.
		scaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);		
		
		if(I.SelRotation==0) {
			int eventaction = event.getAction(); 
			int eX = (int)event.getX(); 
			int eY = (int)event.getY();		
			// Masking strips the pointer index bits. ACTION_POINTER_DOWN and ACTION_POINTER_UP
			// then match none of the cases and are ignored.
			switch (eventaction & MotionEvent.ACTION_MASK)	{
				                                         
					case MotionEvent.ACTION_DOWN:
						// A new press clears all earlier selection state. Setting focusedSystem to
						// -999 also stops autoPan from following the own position, because autoPan
						// only follows when the value is -1.
						I.cntFocus.cancel();
						I.focusedSystem=-999;
						if(I.HintVisible == true) {
							I.HintVisible=false;
							I.hint2.setVisibility(View.INVISIBLE);
						}
					   
						I.selectedGasID = -1;
						I.gasinfo.setVisibility(View.INVISIBLE);
					
					
						// Converting the tap to a GeoPoint and back places selPoint in the same
						// pixel space that toPixels gives the markers, so the differences below
						// compare like with like.
						GeoPoint geoPoint2 = (GeoPoint) I.OSMmap.getProjection().fromPixels(eX, eY);
						Point selPoint = new Point();
						I.OSMmap.getProjection().toPixels(geoPoint2, selPoint);
						
						// Only systems with at least one trail point and non-null entries 8 and 9
						// can be hit. Those entries are parsed as latitude and longitude.
						for(k=0;k<I.systemColl.size();k++)	{
							if(I.systemColl.get(k).V_points.size()>0 && 
								I.systemColl.get(k).ValuesCol.get(8)!=null &&
								I.systemColl.get(k).ValuesCol.get(9)!=null) {
								
								GeoPoint in1 = new GeoPoint(Double.parseDouble(I.systemColl.get(k).ValuesCol.get(8)), 
										Double.parseDouble(I.systemColl.get(k).ValuesCol.get(9)));
								
								Point out1 = new Point();
								I.OSMmap.getProjection().toPixels(in1, out1);        								
								// The hit box is under 30 px on each axis. Example: a marker at
								// (200,300) is hit by a tap at (225,280), since 25 and 20 are both
								// below 30, but a tap at (230,300) misses, because 30 is not below
								// 30.
								if(Math.abs(selPoint.x-out1.x)<30) {
									if(Math.abs(selPoint.y-out1.y)<30) {
										if(I.focusedSystem!=k) {
											I.focusedSystem=-999;
										}
										// Sets incomingData to 2, which drawSystemsRoute paints as
										// a white ring around this system.
										I.selectedID=k;
										I.systemColl.get(I.selectedID).incomingData=2;
										// Exceptions from parsing or from I.center_and_zoom are
										// swallowed. The centre fields then keep their earlier
										// values.
										try {
											I.center_and_zoom(Double.parseDouble(I.systemColl.get(I.selectedID).ValuesCol.get(8)),Double.parseDouble(I.systemColl.get(I.selectedID).ValuesCol.get(9)), I.zoomL);
											I.centerLatitude=Double.parseDouble(I.systemColl.get(I.selectedID).ValuesCol.get(8));
											I.centerLongitude=Double.parseDouble(I.systemColl.get(I.selectedID).ValuesCol.get(9));
										} catch (Exception e3) { }
										
										if(I.selectedID<I.systemColl.size()) {
											
											// Replacing the MenuLayout children shows only
											// pieMenuA, centred on the screen.
											I.pieMenuA.setCenterLocation(I.m_width/2,I.m_height/2);
											I.pieMenuA.setHeader(I.BasicContext.getString(R.string.msg179), 14);
											I.MenuLayout.removeAllViews();
											I.MenuLayout.addView(I.pieMenuA);
										
											// Setting k to the size ends the loop after the first
											// hit, so when markers overlap the lowest index wins.
											k=I.systemColl.size();
																			
										}
									}
								}
							}
						}
				
						// The vertical tolerance is 60 because drawGas puts the icon above the
						// station point and the price box below it. The first station in range
						// wins.
						for(k=0;k<I.gasColl.size();k++)	{
							GeoPoint in3 = new GeoPoint(I.gasColl.get(k).Lat, 
														I.gasColl.get(k).Lon);
							Point out3 = new Point();
							I.OSMmap.getProjection().toPixels(in3, out3);        								
							if(Math.abs(selPoint.x-out3.x)<30) {
								if(Math.abs(selPoint.y-out3.y)<60) {
									I.selectedGasID=k;
									k=I.gasColl.size();					
								}
							}
						}				
				
						// Own position uses y as latitude and x as longitude, as m_points does.
						// The menu opens only when y is above -999. If a system was also hit,
						// clearing MenuLayout again makes pieMenuC replace pieMenuA.
						GeoPoint in2 = new GeoPoint(I.MylastPosition.y, I.MylastPosition.x);
						Point out2 = new Point();
						I.OSMmap.getProjection().toPixels(in2, out2);        								
						if(Math.abs(selPoint.x-out2.x)<30) {
							if(Math.abs(selPoint.y-out2.y)<30) {
								if(I.MylastPosition.y>-999) {
									try {
										I.center_and_zoom(I.MylastPosition.y,I.MylastPosition.x, I.zoomL);
										I.centerLatitude=I.MylastPosition.y;
										I.centerLongitude=I.MylastPosition.x;
									} catch (Exception e3) { }
										
									I.pieMenuC.setCenterLocation(I.m_width/2,I.m_height/2);
									// The header shows the own position when centring succeeded.
									// Otherwise it shows the centre values held before.
									I.pieMenuC.setHeader("Lat:"+I.centerLatitude+" Lon:"+I.centerLongitude, 14);
									I.MenuLayout.removeAllViews();
									I.MenuLayout.addView(I.pieMenuC);
								}
							}
						}
						break;
					
					
					case MotionEvent.ACTION_UP:
					 
					// A station picked on ACTION_DOWN is acted on only at release. Without one,
					// the release starts cntFocus instead.
					if(I.selectedGasID>-1 && I.selectedGasID<I.gasColl.size()) {								
						// The runnable runs later from the gasinfo view's queue and reads
						// I.selectedGasID at that time, not at posting.
						I.gasinfo.post(new Runnable() { public void run() {
							I.txtGasName.setText(I.gasColl.get(I.selectedGasID).Name);
							I.txtGasFirm.setText(I.gasColl.get(I.selectedGasID).Firm);
							I.txtGasAddress.setText(I.gasColl.get(I.selectedGasID).Address);
							I.txtGasPrice.setText(Double.toString(I.gasColl.get(I.selectedGasID).Price));
							I.gasinfo.setVisibility(View.VISIBLE);
						} });
						
						// Raises the zoom to at least 15 for a station: 12 becomes 15, and 16
						// stays 16.
						if(I.zoomL<15) {
							I.zoomL=15;
						}
						
						try {
							I.center_and_zoom(I.gasColl.get(I.selectedGasID).Lat,I.gasColl.get(I.selectedGasID).Lon,I.zoomL);
							I.centerLatitude=I.gasColl.get(I.selectedGasID).Lat;
							I.centerLongitude=I.gasColl.get(I.selectedGasID).Lon;							
							
						} catch (Exception e3) { 
							e3.printStackTrace();							
						}
					} 
					else {
						
						I.cntFocus.start();					
				    }
					break;


					case MotionEvent.ACTION_MOVE:                  
					 // Dragging cancels a cntFocus that an earlier release started.
					 I.cntFocus.cancel();
					if(Math.sqrt((eX-I.point1X)*(eX-I.point1X)+(eY-I.point1Y)*(eY-I.point1Y))<100) {					
							
					}
					if(Math.sqrt((eX-I.point2X)*(eX-I.point2X)+(eY-I.point2Y)*(eY-I.point2Y))<100) {                         
							
						
					}
					break;
		
					
			}
		}
		// The Handler binds to the calling thread's looper. It reads the centre again 1500 ms
		// later, so the fields also reflect any movement the map makes after this event.
		Handler handler_c = new Handler();					
		handler_c.postDelayed(new Runnable() {
										public void run() {
														GeoPoint geoPoint1 = (GeoPoint) I.OSMmap.getProjection().fromPixels(I.m_width/2,I.m_height/2);				
														I.centerLatitude=geoPoint1.getLatitude();
														I.centerLongitude=geoPoint1.getLongitude();
														}
										}, 1500);

		GeoPoint geoPoint1 = (GeoPoint) I.OSMmap.getProjection().fromPixels(I.m_width/2,I.m_height/2);		
		I.centerLatitude=geoPoint1.getLatitude();
		I.centerLongitude=geoPoint1.getLongitude();
		
		// Keeps I.zoomL, which sizes the fuel icons and centres the map, in step with the map
		// after every touch.
		I.zoomL = I.OSMmap.getZoomLevel();
		I.txtZoom.setText(Integer.toString(I.zoomL));
		
		// Returning false leaves the event unconsumed, so the map still pans and zooms.
		return false;
	}
	
	/**
	 * px = dp × densityDpi / 160, with float division. Example: 10 dp at 320 dpi gives 20 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	/**
	 * Inverse of convertDpToPixel. Example: 30 px at 480 dpi gives 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}

	/**
	 * Solid vertical line from well above the top down to the screen centre, then dashed lines
	 * across the centre row and from the centre downward. It leaves the paint in STROKE style,
	 * orange, width 3, with no path effect.
	 */
	public static void draw_axes(Canvas canvas, Paint paint)	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffff7f24);
		paint.setStrokeWidth(3);
		canvas.drawLine(I.m_width/2, 0-I.m_height, I.m_width/2, I.m_height/2, paint);
		
		// 20 px on, 10 px off, phase 1.
		DashPathEffect dashPath = new DashPathEffect(new float[]{20,10}, 1);
		paint.setPathEffect(dashPath);
		canvas.drawLine(0-I.m_height, I.m_height/2, I.m_height*2, I.m_height/2, paint);
		canvas.drawLine(I.m_width/2, I.m_height/2, I.m_width/2,I.m_height*2, paint);	
		// Clearing the effect keeps later drawers that share this paint from being dashed.
		paint.setPathEffect(null);
	}

	

	/**
	 * Draws each station's icon, picked by matching Firm against I.gasFirmList entries 1 to 16
	 * (entry 0 is never compared). A Firm matching none leaves scaledbitmap null. The exception at
	 * drawBitmap is then caught below, so that station gets neither icon nor price box.
	 */
	static void drawGas(Canvas canvas, Paint paint){								
		
		paint.setStrokeWidth(4);	
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(I.fontB);
		paint.setStyle(Paint.Style.FILL);
		// (int)(I.SCALE*20/1.5) is 20 when I.SCALE is 1.5.
		paint.setTextSize((int)(I.SCALE*20/1.5));
				
		try {
			for(int k=0;k<I.gasColl.size();k++)   {
						
				GeoPoint in = new GeoPoint(I.gasColl.get(k).Lat, 
											I.gasColl.get(k).Lon);
				Point out = new Point();
				I.OSMmap.getProjection().toPixels(in, out);
	
				try { 
					Bitmap scaledbitmap = null;
					
					if(I.gasColl.get(k).Firm.equals(I.gasFirmList[1])) {
					    // Icon side is zoomL² × 0.3, truncated: zoom 15 gives 67 px and zoom 10
					    // gives 30 px.
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon1, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[2])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon2, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);	
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[3])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon3, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[4])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon4, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[5])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon5, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[6])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon6, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[7])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon7, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[8])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon8, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[9])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon9, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[10])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon10, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[11])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon11, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}					
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[12])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon12, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[13])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon13, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}					
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[14])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon14, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[15])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon15, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					else if(I.gasColl.get(k).Firm.equals(I.gasFirmList[16])) {
					    scaledbitmap = Bitmap.createScaledBitmap(I.gasIcon16, (int)(I.zoomL * I.zoomL * 0.3), (int)(I.zoomL * I.zoomL * 0.3),true);
					}
					
					// Anchors the icon's bottom centre on the station. A 67 px icon at (500,400)
					// is drawn from (467,333).
					canvas.drawBitmap(scaledbitmap, out.x-scaledbitmap.getWidth()/2, out.y-scaledbitmap.getHeight(), null);
											
					
					// Price boxes appear only at zoom 10 and above. Green marks a price exactly
					// equal to I.minFuelPrice; every other price is yellow.
					if(I.zoomL>=10) {
					
						if(I.minFuelPrice==I.gasColl.get(k).Price) {
							paint.setColor(Color.GREEN);
						}
						else {
							paint.setColor(Color.YELLOW);
						}
						paint.setStyle(Paint.Style.FILL);
						paint.setAntiAlias(true);
						// setAlpha must follow setColor, because setColor replaces the alpha with
						// the colour's own.
						paint.setAlpha(100);
						
						RectF drawRect = new RectF();
						// With I.SCALE at 1.5 the box spans 30 px either side of the point, from 1
						// to 30 px below it.
						drawRect.set(out.x-(int)(I.SCALE*30/1.5),  out.y+(int)(I.SCALE*1/1.5), out.x+(int)(I.SCALE*30/1.5), out.y+(int)(I.SCALE*30/1.5));
						canvas.drawRect(drawRect, paint);
						
						// Setting black restores full alpha for the price text.
						paint.setColor(Color.BLACK);
						// A horizontal 600 px path centred on the point. With CENTER alignment the
						// text is centred on out.x, and it is pushed down by the vOffset (25 px
						// when I.SCALE is 1.5).
						Path roundedPath = new Path();
						roundedPath.moveTo(out.x-300, out.y);
						roundedPath.lineTo(out.x+300, out.y);
						
						canvas.drawTextOnPath(Double.toString(I.gasColl.get(k).Price), roundedPath, 0, (int)(I.SCALE*25/1.5), paint);
					}
				} 
				catch (Exception e)  {
					e.printStackTrace();
				}
				
												
			}
		}
		catch (Exception e1){ }
	}
	
	/**
	 * One point: accuracy circle and unrotated icon. Several points: Rotation_angle is first set
	 * from the last two points, then the icon is drawn rotated by it.
	 */
	void drawMyRoute(Canvas canvas, Paint paint)	{	
		Point out = new Point();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
				
		if(I.m_points.size()==1) {
			GeoPoint in2 = new GeoPoint(I.m_points.get(0).y, I.m_points.get(0).x);
			I.OSMmap.getProjection().toPixels(in2, out);        								

			draw_circle_around_position(canvas, paint, out.x, out.y);
						
			canvas.drawBitmap(I.targetIcon, out.x-I.targetIcon.getWidth()/2, out.y-I.targetIcon.getHeight()/2, null);
			
			
		}
		else if (I.m_points.size()>1) {			
			
			if(I.m_points.get(I.m_points.size()-2).x!=I.m_points.get(I.m_points.size()-1).x) {
				// Bearing in degrees, treating x (longitude) and y (latitude) as a plane. Previous
				// (0,0) to last (1,1) gives 90 − 45 = 45. Last (1,0) gives 90, pointing east.
				double theta=90 - Math.atan2(I.m_points.get(I.m_points.size()-1).y-I.m_points.get(I.m_points.size()-2).y,I.m_points.get(I.m_points.size()-1).x-I.m_points.get(I.m_points.size()-2).x)*360/2/Math.PI;
				I.Rotation_angle=theta;
			}
			else {
				// For equal x the angle is 0 when moving north. Moving south, or two identical
				// points, gives 180.
				if(I.m_points.get(I.m_points.size()-2).y<I.m_points.get(I.m_points.size()-1).y) {
					I.Rotation_angle=0;
				}
				else {
					I.Rotation_angle=180;        									
				}
			}        								
			GeoPoint in7 = new GeoPoint(I.m_points.get(I.m_points.size()-1).y, I.m_points.get(I.m_points.size()-1).x);
			I.OSMmap.getProjection().toPixels(in7, out);
									
			draw_circle_around_position(canvas, paint,  out.x, out.y);

			Matrix matrix = new Matrix();
			// Rotates about the icon's centre, then translates so that centre sits on the point.
			matrix.setRotate((float)I.Rotation_angle, I.targetIcon.getWidth()/2, I.targetIcon.getHeight()/2);
			matrix.postTranslate(out.x - I.targetIcon.getWidth()/2,out.y - I.targetIcon.getHeight()/2);		
			
			canvas.drawBitmap(I.targetIcon, matrix, null);
		}
		
		
	}
	
	/**
	 * Builds one polyline through I.r_points, starting with moveTo, and strokes it dark red at
	 * width 16 with arrow stamps.
	 */
	void drawMyDirections(Canvas canvas, Paint paint)	{

		Point out;
		Path path = new Path();
		boolean first = true;
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff660000);
		paint.setStrokeWidth(16);
		paint.setAntiAlias(true);

		for(int k=0;k<I.r_points.size();k++) {
			GeoPoint in = new GeoPoint(I.r_points.get(k).y, I.r_points.get(k).x);
			out = new Point();

			I.OSMmap.getProjection().toPixels(in, out);
			if (first) {
				first = false;
				path.moveTo(out.x, out.y);
			} else {
				path.lineTo(out.x, out.y);
			}        									
		}					

		cornerEffect = new CornerPathEffect(10);
		dashEffect = new DashPathEffect(new float[]{30,5,5,5}, mPhase);			
		// Stamps the makePathDash shape every 50 px. MORPH bends each stamp along curves, and
		// mPhase shifts where the first stamp starts.
		pathDashEffect = new PathDashPathEffect(makePathDash(), 50, mPhase, PathDashPathEffect.Style.MORPH);
		// ComposePathEffect applies the inner effect first, so corners are rounded with radius 10
		// before the arrows are stamped.
		composeEffect = new ComposePathEffect(pathDashEffect,cornerEffect);
		mPhase--;

		paint.setPathEffect(composeEffect);
		canvas.drawPath(path, paint);
		paint.setPathEffect(null);		

	}

	/**
	 * For each system, draws either a lone marker or a trail plus marker. Both show the icon, an
	 * incomingData ring, a State dot and the number k+1.
	 */
	void drawSystemsRoute(Canvas canvas, Paint paint)	{

		int i,k;		
		
		for(k=0;k<I.systemColl.size();k++) {
			
			// A system whose ValuesCol entries 8 and 9 are missing is passed over, as in the hit
			// test, so it does not stop the systems after it from being drawn.
			if(I.systemColl.get(k).ValuesCol.get(8)==null || I.systemColl.get(k).ValuesCol.get(9)==null) {
				continue;
			}
			
			if(I.systemColl.get(k).V_points.size()==1) {        						
								
				// A latitude of -999 or below means no position, and nothing is drawn.
				if(Double.parseDouble(I.systemColl.get(k).ValuesCol.get(8))>-999) {
					GeoPoint in = new GeoPoint(Double.parseDouble(I.systemColl.get(k).ValuesCol.get(8)), 
											Double.parseDouble(I.systemColl.get(k).ValuesCol.get(9)));
					Point out = new Point();
					I.OSMmap.getProjection().toPixels(in, out);        								
					
					canvas.drawBitmap(I.systemIcon, out.x-I.systemIcon.getWidth()/2, out.y-I.systemIcon.getHeight()/2, null);
					
					// Cyan for 1 and white for 2. For any other value the ring keeps whatever
					// colour the previous drawing left in the paint.
					if(I.systemColl.get(k).incomingData==1) {
						paint.setColor(Color.CYAN);
					}        									
					else if(I.systemColl.get(k).incomingData==2) {
						paint.setColor(Color.WHITE);
					}
					
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(out.x, out.y, (float)(I.SCALE*15/1.5), paint);
										
					paint.setStyle(Paint.Style.FILL);
					
					// The inner dot (radius 8 when I.SCALE is 1.5, inside a ring of 15) is dark
					// green for State 1 and red otherwise.
					if(I.systemColl.get(k).State==1) {
						paint.setColor(Color.argb(255, 0, 150, 0));
					}
					else {
						paint.setColor(Color.RED);
					}
					canvas.drawCircle(out.x, out.y, (float)(I.SCALE*8/1.5), paint);
					
					paint.setAntiAlias(true);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setTypeface(I.fontB);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.BLACK);
					paint.setTextSize((int)(I.SCALE*25/1.5));
					paint.setTextAlign(Paint.Align.CENTER);
					
					Path roundedPath = new Path();
					roundedPath.moveTo(out.x-350, out.y);
					roundedPath.lineTo(out.x+350, out.y);        								
					
					// Labels are 1-based, so the first system shows 1. The label is drawn 40 px
					// below at I.SCALE 1.5.
					canvas.drawTextOnPath(Integer.toString(k+1), roundedPath, 0, (int)(I.SCALE*40/1.5), paint);
					
				}
			}
			else if(I.systemColl.get(k).V_points.size()>1) {								
				
				Path path = new Path();
			    
				GeoPoint in1 = new GeoPoint(I.systemColl.get(k).V_points.get(0).y, I.systemColl.get(k).V_points.get(0).x);
		        Point out1 = new Point();
		        I.OSMmap.getProjection().toPixels(in1, out1);        								
		        Boolean flag_f = true;
		        
		        // Points with y at or below -999 are skipped. Points A, B(-999), C join A straight
		        // to C. X(-999), Y, Z start the line at Y.
		        if(I.systemColl.get(k).V_points.get(0).y>-999) {
		        	path.moveTo(out1.x, out1.y);		        	
		        }	
		        else {
		        	flag_f = false;
		        }	

				for(i=1;i<I.systemColl.get(k).V_points.size();i++)	{
					GeoPoint in2 = new GeoPoint(I.systemColl.get(k).V_points.get(i).y, I.systemColl.get(k).V_points.get(i).x);
					Point out2 = new Point();
					I.OSMmap.getProjection().toPixels(in2, out2);        								
					if(flag_f) {
						if(I.systemColl.get(k).V_points.get(i).y>-999) {
							path.lineTo(out2.x, out2.y);							
						}															
					}
					else {
						if(I.systemColl.get(k).V_points.get(i).y>-999) {
							path.moveTo(out2.x, out2.y);
							flag_f=true;
						}
					}
		        }   			
				cornerEffect = new CornerPathEffect(10);
				dashEffect = new DashPathEffect(new float[]{5,10,20,5}, mPhase);			
	        	pathDashEffect = new PathDashPathEffect(makePathDash(), 50, mPhase, PathDashPathEffect.Style.MORPH);
				composeEffect = new ComposePathEffect(pathDashEffect,cornerEffect);
				mPhase--;

				// Colour derived from I.randomColor and k. With randomColor 100 and k 2: R = 70, G
				// = 10000/3 % 255 = 18, B = 200.
				int colR = (I.randomColor-k*15)%255;
				int colG = (I.randomColor*I.randomColor/(k+1))%255;
				int colB = (I.randomColor*k)%255;
				
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.rgb(colR, colG, colB));        								
				paint.setStrokeWidth(6);
				paint.setPathEffect(composeEffect);        								
				canvas.drawPath(path, paint);
				paint.setPathEffect(null);
				
			    
				// The marker sits at ValuesCol entries 8 and 9, which need not equal the last
				// trail point.
				GeoPoint in3 = new GeoPoint(Double.parseDouble(I.systemColl.get(k).ValuesCol.get(8)), 
											Double.parseDouble(I.systemColl.get(k).ValuesCol.get(9)));
				Point out3 = new Point();
				I.OSMmap.getProjection().toPixels(in3, out3);
				
				canvas.drawBitmap(I.systemIcon, out3.x-I.systemIcon.getWidth()/2, out3.y-I.systemIcon.getHeight()/2, null);				

				if(I.systemColl.get(k).incomingData==1) {
					paint.setColor(Color.CYAN);
				}        									
				else if(I.systemColl.get(k).incomingData==2) {
					paint.setColor(Color.WHITE);
				}

				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(out3.x, out3.y, (float)(I.SCALE*15/1.5), paint);			

				
        	
				// Index size−2 is valid because this branch needs more than one point. Heading
				// uses the last two points in screen pixels.
				GeoPoint in4 = new GeoPoint(I.systemColl.get(k).V_points.get(I.systemColl.get(k).V_points.size()-2).y, I.systemColl.get(k).V_points.get(I.systemColl.get(k).V_points.size()-2).x);
				Point out4 = new Point();
				I.OSMmap.getProjection().toPixels(in4, out4);        								

				GeoPoint in5 = new GeoPoint(I.systemColl.get(k).V_points.get(I.systemColl.get(k).V_points.size()-1).y, I.systemColl.get(k).V_points.get(I.systemColl.get(k).V_points.size()-1).x);
				Point out5 = new Point();
				I.OSMmap.getProjection().toPixels(in5, out5);        								
				
				// heading marker from the last two track points
				if(out4.x!=out5.x || out4.y!=out5.y) {
				    // Screen y grows downward, so theta reads clockwise from up: moving right
				    // gives 90 and moving down gives 180. It is stored on the system.
				    double theta=90 + Math.atan2(out5.y-out4.y,out5.x-out4.x)*360/2/Math.PI;
				    I.systemColl.get(k).theta=theta;
				    paint.setStyle(Paint.Style.STROKE);
				    paint.setColor(Color.BLACK);
				    paint.setStrokeWidth(5);
				    if(out4.x!=out5.x || out4.y!=out5.y) {
					    // The end point works out to 20 px along the direction of travel. For
					    // theta 90 it is (x+20, y).
					    canvas.drawLine(out3.x,out3.y,(float)(out3.x+20*Math.cos(2*Math.PI*(90-theta)/360)),(float)(out3.y-20*Math.sin(2*Math.PI*(90-theta)/360)),paint);
				    }
				}
					
				if(I.systemColl.get(k).State==1) {
					paint.setColor(Color.argb(255, 0, 150, 0));
				}
				else {
					paint.setColor(Color.RED);
				}
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(out3.x, out3.y, (float)(I.SCALE*8/1.5), paint);
								
				paint.setAntiAlias(true);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTypeface(I.fontB);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				paint.setTextSize((int)(I.SCALE*25/1.5));
				paint.setTextAlign(Paint.Align.CENTER);
				
				Path roundedPath = new Path();
				roundedPath.moveTo(out3.x-350, out3.y);				
				roundedPath.lineTo(out3.x+350, out3.y);        								
				
				canvas.drawTextOnPath(Integer.toString(k+1), roundedPath, 0, (int)(I.SCALE*40/1.5), paint);
			}					
		}
	}	
	
	private void setFramePaint(Paint p, int side, float iw, float ih) {
	    p.setShader(null);
	    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

	    float borderSize = 0.1f;
	    float bSize;

	    if (iw > ih)
	        bSize = ih * borderSize;
	    else
	        bSize = ih * borderSize;

	    float g1x = 0, g1y = 0, g2x = 0, g2y = 0;
	    int c1 = 0, c2 = 0;
	    if (side == 1) {
	        g1x = 0;
	        g1y = ih / 2.0f;
	        g2x = bSize;
	        g2y = ih / 2.0f;
	        c1 = Color.TRANSPARENT;
	        c2 = Color.BLACK;
	    }
	    else if (side == 2) {
	        g1x = iw / 2.0f;
	        g1y = -(int)((I.SCALE-0.3)*200/1.5);
	        g2x = iw / 2.0f;
	        g2y = bSize;
	        c1 = Color.TRANSPARENT;
	        c2 = Color.BLACK;
	    }
	    else if (side == 3) {
	        g1x = iw;
	        g1y = ih / 2.0f;
	        g2x = iw - bSize;
	        g2y = ih / 2.0f;
	        c1 = Color.TRANSPARENT;
	        c2 = Color.BLACK;
	    }
	    else if (side == 4) {
	        g1x = iw / 2.0f;
	        g1y = ih;
	        g2x = iw / 2.0f;
	        g2y = ih - bSize;
	        c1 = Color.TRANSPARENT;
	        c2 = Color.BLACK;
	    }

	    p.setShader(new LinearGradient(g1x, g1y, g2x, g2y, c1, c2, Shader.TileMode.CLAMP));
	}



	/**
	 * Only with I.gpsFix. It measures the metres from I.myLatitude, I.myLongitude to the point 100
	 * px right of (x,y), then sets radius = Accuracy × 100 / metres. Example: 50 m and an accuracy
	 * of 20 give 40 px.
	 */
	void draw_circle_around_position(Canvas canvas, Paint paint, double x, double y) {
		
		float[] results;			
		long dist;
		
		if(I.gpsFix) {
			
			// metres covered by 100 px, used to turn the accuracy into a radius in pixels
			GeoPoint geoPoint1 = (GeoPoint) I.OSMmap.getProjection().fromPixels((int)(x+100), (int)y);				
			results = new float[2];
			Location.distanceBetween(I.myLatitude, I.myLongitude, geoPoint1.getLatitude(), geoPoint1.getLongitude(), results);
			dist = (long)(results[0]);
			dist = ((int)I.Accuracy*100)/dist;
			
			paint.setStyle(Paint.Style.FILL); 
			// Translucent blue fill under a stronger blue outline. The centre is shifted by
			// I.ApixX and I.ApixY.
			paint.setColor(0x100000ff);
				canvas.drawCircle((float)(x-I.ApixX),(float)(y-I.ApixY), dist, paint);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);        							
			paint.setColor(0x500000ff);
				canvas.drawCircle((float)(x-I.ApixX),(float)(y-I.ApixY), dist, paint);
		}
	 }	    
	
	
	/**
	 * Arrow-like stamp pointing toward +x, 15 wide and 8 tall around y 0, so each stamp points
	 * along the path's direction.
	 */
	private static Path makePathDash() {        	
	    	Path p = new Path();
	        p.moveTo(5, 0);
	        p.lineTo(0, -4);
	        p.lineTo(10, -4);
	        p.lineTo(15, 0);
	        p.lineTo(10, 4);
	        p.lineTo(0, 4);        	
	     
	    	return p;        	
	}
	
	/**
	 * Called on every draw. When focusedSystem is -1 or SelRotation is 1, it re-centres on the
	 * newest m_points entry at the current zoom and copies it into the centre fields.
	 */
	public static void autoPan() {
	 	if(I.focusedSystem==-1 || I.SelRotation==1) {
    		if(I.m_points.size()>0) {
    			I.center_and_zoom(I.m_points.get(I.m_points.size()-1).y, I.m_points.get(I.m_points.size()-1).x, I.zoomL);
    			I.centerLatitude=I.m_points.get(I.m_points.size()-1).y;
    			I.centerLongitude=I.m_points.get(I.m_points.size()-1).x;
    		}
    	}
	}
    
	void DisplayToast(String msg)	{						
		Toast.makeText(I.BasicContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}	
	
	
	/**
	 * Only onDoubleTap acts. All three callbacks return false.
	 */
	private class MapViewDoubleClickListener implements GestureDetector.OnDoubleTapListener	{

		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Hides the axes for 500 ms. A second double tap inside that window posts another
			// reset, and the earlier one clears the flag first.
			scale_detect = true;
			Handler handler_d = new Handler();					
			handler_d.postDelayed(new Runnable() {
											public void run() {															
												scale_detect = false;
															}
											}, 500);
			
			
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			
			return false;
		}				
	}
	
	
	/**
	 * Holds scale_detect true from the start to the end of a pinch. onScale returns true, so the
	 * detector measures each change from the latest span.
	 */
	public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener	{
	    
	    @Override
	    public boolean onScale(ScaleGestureDetector detector)	{								
	    	
	    	return true;
	    }

	    @Override
	    public boolean onScaleBegin(ScaleGestureDetector detector)	{
	    	scale_detect = true;
	        return true;
	    }

	    @Override
	    public void onScaleEnd(ScaleGestureDetector detector)	{
	    	scale_detect = false;
	    }
	}	
	
		
	
	/**
	 * Needed only to construct mGestureDetector. Its callbacks do nothing, and double taps reach
	 * MapViewDoubleClickListener through setOnDoubleTapListener.
	 */
	private class MapViewGestureDetectorListener implements GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e) {				
			return true;
			
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {						
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {			
			
			return false;
		}		
	}	
}
