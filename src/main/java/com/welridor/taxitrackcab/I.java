/*
 * Runs the driver's screen of a taxi tracking client: an osmdroid map with Google road tiles, the
 * driver's GPS trail, a button that cycles free, occupied and disabled states, ride request and
 * boarding panels, fuel-station searches and route guidance. Location updates flow from
 * locationListener into myLatitude/myLongitude and m_points. Two endless background threads keep a
 * socket to the tracking server open and push the current position over the shared PrintWriter out
 * about every ten seconds. Server messages are text lines of the form "&&NN_field_field_", built
 * by the state methods and sent only while out is non-null and Registered is true. Settings
 * round-trip through the "myPrefs" shared preferences via read_Parameters_fromPreferences and
 * write_Parameters_toPreferences.
 */
package com.welridor.taxitrackcab;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welridor.taxitrackcab.RadialMenuWidget.RadialMenuEntry;
import com.capricorn.ArcMenu;
import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Static fields are the shared state between the UI thread, the connection and position threads,
 * the timers and the radial-menu entry classes. ProgramAct and BasicContext are filled in at the
 * start of onCreate, and every dialog and toast helper below depends on them being set.
 */
public class I extends Activity implements View.OnClickListener
{

	/**
	 * True for two seconds after a first back press; a second press inside that window lets the
	 * activity finish.
	 */
	private boolean doubleBackToExitPressedOnce;
	public static Context BasicContext;

	public static 	File cacheDir;
	public static  boolean dataEnabled;
	public static MediaPlayer mp;
	static final boolean USE_CACHE = true;
	public static SharedPreferences myPrefs;
	public static SharedPreferences.Editor editor;
	public static PendingIntent pendingIntent;
	public static NotificationManager notificationManager;
	public static NotificationCompat.Builder builder;
	public static int notification_id = 1;
	public static boolean gpsFix;
	public static boolean auto_started_from_boot = false;
	public static PhoneStateListener signalListener;
	public static String imsi;
	public static String mPhoneNumber;
	public static InetAddress serverAddr;
	public static Socket socket;
	public static Timer tmrRefreshMap;
	public static Timer tmrCheckOffline;
	public static Timer tmrInstructions;
	public static CountDownTimer cntTimer;
	public static CountDownTimer cntFocus;
	public static ContentResolver contentResolver;
	public static ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	public SmsSentTracker smsSentObserver = new SmsSentTracker(new Handler());
	ImageView wheel;

	  private double mCurrAngleWheel=0.0;
	  private double mPrevAngleWheel=0.0;
	  private double mCurrAngleHand=0.0;
	  private double mPrevAngleHand=0.0;

	/**
	 * Action names for the sent and delivered broadcasts that sendSms attaches to single-part and
	 * binary messages.
	 */
	private static final String SMS_SENT = "SMS_SENT";
	private static final String SMS_DELIVERED = "SMS_DELIVERED";
	/**
	 * Destination port passed to sendDataMessage for binary SMS.
	 */
	private static final int SMS_PORT = 8091;

	public static Handler handler = new Handler();
	public static BufferedReader in = null;
	public static PrintWriter out = null;
	/**
	 * The running activity, set first thing in onCreate; static code builds its AlertDialogs on it
	 * because a dialog needs an activity window.
	 */
	public static I ProgramAct=null;
	public static ArrayList<VSystem> systemColl = new ArrayList<VSystem>();
	public static ArrayList<VGas> gasColl = new ArrayList<VGas>();
	public static Random rnd = new Random();
	/**
	 * Expected code for SMS registration; processSMS accepts a message only when its second '~'
	 * field equals this number as text.
	 */
	public static int randno = 0;

	public static RadialMenuWidget pieMenuA;
	public static RadialMenuWidget pieMenuC;

	public static int randomColor=1000;
	public static int copyrightno=0;

	public static Bitmap systemIcon;

	public static Bitmap targetIcon;
	public static Bitmap gasIcon1;
	public static Bitmap gasIcon2;
	public static Bitmap gasIcon3;
	public static Bitmap gasIcon4;
	public static Bitmap gasIcon5;
	public static Bitmap gasIcon6;
	public static Bitmap gasIcon7;
	public static Bitmap gasIcon8;
	public static Bitmap gasIcon9;
	public static Bitmap gasIcon10;
	public static Bitmap gasIcon11;
	public static Bitmap gasIcon12;
	public static Bitmap gasIcon13;
	public static Bitmap gasIcon14;
	public static Bitmap gasIcon15;
	public static Bitmap gasIcon16;
	public static float SCALE;
	public static int valuePixels;

	public static WindowManager mWindowManager;
	/**
	 * At least three and at most seven decimal places, so 37.97542421 formats as 37.9754242 and
	 * 37.9 as 37.900; used with numberFormat to round incoming coordinates.
	 */
	public static DecimalFormat coords = new DecimalFormat("0.000####");
	public static DecimalFormat period = new DecimalFormat("000");
	public static  DecimalFormat  period1 = new DecimalFormat("00");

	public static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
	public static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");

	public static PointCustom touch= new PointCustom(0.0,0.0,"");
	/**
	 * Last accepted position, x = longitude and y = latitude; -999 means no position yet, which
	 * the arc menu and cntFocus test for.
	 */
	public static PointCustom MylastPosition= new PointCustom(-999.0,-999.0,"");
	/**
	 * Trail of accepted positions with local timestamps, capped at 1000 by addMyPosition.
	 */
	public static List<PointCustom> m_points = new ArrayList<PointCustom>();
	/**
	 * Remaining points of the active route; road_instructions drops passed points from the front,
	 * cancel_route empties it, and a non-empty list is what makes tmrRefreshMap redraw the map.
	 */
	public static List<PointCustom>  r_points = new ArrayList<PointCustom>();
	public static long routing_distance=0;
	public static String GPSport = "";
	public static String fullPath = "";
	public static String pathOnly = "";
	public static String alarm="";
	/**
	 * Current rounded latitude; -999 until the first reading of 100 m accuracy or better, and
	 * sendMyPosition sends nothing while it stays there.
	 */
	public static double myLatitude=-999.0;
	public static double myLongitude=-999.0;
	/**
	 * Pickup point of the selected request; -999 means none, and locationListener only runs
	 * check_boarding while the latitude is above -999.
	 */
	public static double selLatitude=-999.0;
	public static double selLongitude=-999.0;

	public static double centerLatitude=0.0;
	public static double centerLongitude=0.0;
	/**
	 * Home view used by the first arc-menu item; read_Parameters_fromPreferences overwrites both
	 * coordinates with the saved or default float values.
	 */
	public static double homeLatitude=37.9754242;
	public static double homeLongitude=23.7362194;
	public static int homeZoom=9;

	public static Geocoder gc;
	public static Address address;

	public static double point1Latitude=0.0;
	public static double point1Longitude=0.0;
	public static int point1X=0;
	public static int point1Y=0;
	public static double point2Latitude=0.0;
	public static double point2Longitude=0.0;
	public static int point2X=0;
	public static int point2Y=0;
	public static String strAddress="TAXI-TRACK";
	public static Route route= new Route();
	public static double destinationLat=0;
	public static double startLat=0;
	public static double destinationLon=0;
	public static double startLon=0;
	public static double dHDOP=100.0;	
	public static double Rotation_angle=0.0;

	/**
	 * True while onResume holds the partial wake lock and the location registration; onDestroy
	 * releases both only when it is true.
	 */
	public static boolean movement=false;
	/**
	 * Set when the driver accepts a request; gates the &&18, &&19, &&22 and &&39 messages and the
	 * requester field in sendMyPosition.
	 */
	public static boolean accepted_call=false;
	public static boolean gpsEnabled=false;

	public static boolean call_flag=false;
	public static boolean gpsV=true;
	public static boolean chkP=true;
	public static boolean chkPN=false;
	public static boolean  chkD=true;
	public static boolean gpsFirstFix=false;
	public static boolean startSelectPos=false;
	public static boolean ErrorFlag=false;
	public static boolean loadRoute=false;

	/**
	 * Persisted choice of whether read_Parameters_fromPreferences starts in free_state (true) or
	 * disembarkation_state (false); changed by the C31 and C32 menu entries.
	 */
	public static boolean initialFreeState=true;
	/**
	 * 1 after the route arc item, 0 after the home, place and north items, each of which also
	 * resets the map orientation to 0.
	 */
	public static int SelRotation=0;

	/**
	 * Cleared by check_server_connection; if it is still false 20 seconds later while connected is
	 * 2, the server port is switched.
	 */
	public static boolean hasPortCommunication=false;

	public static Typeface font;
	public static Typeface fontB;
	public static Typeface fontBL;

	/**
	 * When true, sendMyPosition and the fuel search send nothing and update_permissions shows a
	 * locked status.
	 */
	public static boolean  Lock=false;
	public static boolean HintVisible;
	public static long oldDistance=-1;
	/**
	 * Connection state shared with the network threads: 0 disconnected, 1 connecting, 2 usable.
	 * The reconnect loop only acts on 0, and updateConnectedStatus shows the online icon only for
	 * 2.
	 */
	public static int connected=0;
	public static PowerManager  mPowerManager ;
	/**
	 * Partial wake lock created once per process because the field is static; acquired in onResume
	 * and released in onDestroy under the movement flag.
	 */
	static PowerManager.WakeLock lockStatic=null; 

	public static int myBat=0;
	public static int myGsm=0;

	public static int myCharging=0;
	public static int flash1=0;
	public static int zoomL=1;
	public static int mapV=1;	
	public static int grow_distance=0;

	/**
	 * -999 means no focus (home, place and north items, menu C1); -1 is set by the route item,
	 * menu C5 and the cntFocus timeout.
	 */
	public static int focusedSystem=-999;
	public static int ApixX=0;
	public static int ApixY=0;

	public static int OpixX=0;
	public static int OpixY=0;
	public static int OpixXinit;
	public static int OpixYinit;

	public static int DpixX=0;
	public static int DpixY=0;

	public static float offset_degrees=0.0f;
	public static int m_width=0;
	public static int m_height=0;

	public static float sensor_Pitch;
	public static float sensor_Roll;

	/**
	 * Index into systemColl of the request being handled; -1 means none. sendMyPosition checks the
	 * range before using it.
	 */
	public static int selectedID=-1;
	public static int selectedGasID=-1;
	public static int tileSizeinPixels=256;

	/**
	 * Server port, toggled between 2001 and 9980 by check_server_connection and saved with the
	 * other preferences, so the last chosen port survives restarts.
	 */
	public static int MyServerPort=2001;

	public static GsmCellLocation GSMlocation;

	private AlarmManager mAlarmManager;
	private PendingIntent pi;

	/**
	 * Set by processSMS or by the manual code in check_registration;
	 * read_Parameters_fromPreferences forces it false when no phone number is stored.
	 */
	public static Boolean Registered=false;
	public static String MyPhoneNumber="";
	public static String DriverName="";
	public static String PlateNo="";
	/**
	 * Phone number awaiting confirmation; check_registration parses it as a long to derive the
	 * expected code and copies it into MyPhoneNumber on success.
	 */
	public static String TempPhoneNumber="";
	public static int TaxiState=1; //0=disable,1=freestate, 2=occupied
	/**
	 * Starts at -1 so the position thread sends once even if TaxiState is already 0.
	 */
	public static int oldTaxiState=-1;	
	/**
	 * True between accepting a request and boarding; while set, the state button in free state
	 * opens the boarding panel instead of disabling the taxi.
	 */
	public static Boolean transition=false;

	/**
	 * The fuel-search dialog sends the chosen index from this list as the firm number, 0-based.
	 */
	static final CharSequence[] gasFirmList = {"ΟΛΕΣ", "SILKOIL", "REVOIL", "AVIN", "BP", "ΑΝΕΞΑΡΤΗΤΟ ΠΡΑΤΗΡΙΟ","SHELL","EKO","ΕΛΙΝΟΙΛ","JETOIL","ΑΙΓΑΙΟ (AEGEAN)","CYCLON","KAOIL","ΕΤΕΚΑ","ΑΡΓΩ","KMOIL","MEDOIL","ΤΡΙΑΙΝΑ"};
	/**
	 * Fuel types; the dialog sends selectedType + 1, so the first entry goes out as 1.
	 */
	static final CharSequence[] gasTypeList = {"Αμόλυβδη 95 οκτ.","Αμόλυβδη 100 οκτ.","Super","Diesel Κίνησης","Diesel Θέρμανσης","Υγραέριο κίνησης (Autogas)","Diesel Θέρμανσης Κατ\u0384οίκον"};	

	public static int selectedFirm=0;
	public static int selectedType=0;
	public static double minFuelPrice;
	public static AudioManager aAudioManager = null;

	public static Locale theLocale = Locale.getDefault();
	public static NumberFormat numberFormat = DecimalFormat.getInstance(I.theLocale);

	private static final char[] TimeLeft = null;


	/**
	 * Longest text sendSms sends in one part, and the most characters copied into a binary
	 * message.
	 */
	private static final int MAX_SMS_MESSAGE_LENGTH = 160;

	/**
	 * Duration in milliseconds for the slide animations built by setProperties.
	 */
	private static final int ANIMATION_TIME = 240;
	public static FrameLayout page1=null;
	public static LinearLayout page8;

	public static View currentView;
	public static View previousView;

	/**
	 * Order matters: initArcMenu2 dispatches on the item position, 0 for home through 5 for north.
	 */
	private static final int[] ITEM_DRAWABLES2 = {R.drawable.composer_home,R.drawable.composer_place, R.drawable.composer_search, R.drawable.composer_address, R.drawable.composer_route, R.drawable.composer_north };

	public static ArcMenu arcMenu2=null;

	public static RelativeLayout layoutArcMenu2=null; 

	public static ImageView licence=null; 
	public static ImageView imgServer=null; 
	public static ImageView imgengine=null;	
	public static ImageView imgGps=null;
	public static ImageView hint2=null;
	public static ImageView zoomInButton=null;
	public static ImageView zoomOutButton=null;
	public static ImageView myGasButton=null;
	public static TextView txtSystemLabel=null;
	public static TextView txtStatus=null;
	public static TextView txtGasName=null;
	public static TextView txtGasFirm=null;
	public static TextView txtGasAddress=null;
	public static TextView txtGasPrice=null;
	public static TextView txtZoom=null;
	public static TextView textFPS=null;
	public static ArrayAdapter <String>adapterSystem=null;
	public static Spinner cmbPeriod=null; 
	public static Button btnTaxiState=null;

	public static RelativeLayout request=null;
	public static RelativeLayout boarding=null;
	public static TextView popupcount=null;
	public static TextView popupmsg3=null;
	public static TextView popupmsg4=null;
	public static TextView popupmsg5=null;
	public static Button btnOKRequest=null;
	public static Button btnCancelRequest=null;	
	public static Button btnOKBoarding=null;
	public static Button btnCancelBoarding=null;
	public static Button btnClientAbsent=null;

	public static LinearLayout tpanelheader = null;
	public static LinearLayout tpanelfooter = null;
	public static RelativeLayout gasinfo=null;
	

	
	public static LinearLayout MenuLayout = null;

	public static MapView OSMmap = null;

	public static IMapController mapController = null; 
	public static ArrayList<OverlayItem> anotherOverlayItemArray=null;

	public static LocationManager GPSManager=null;
	public static Location GPSlocation=null;
	public static GpsStatus gps_status=null;

	public static GraphicsFunc grf=new GraphicsFunc();


	ITileSource GoogleRoads;

	public static String GPSprovider = null;
	public static TelephonyManager telManager=null;
	public static String MyIMEI;
	public static String MyCountryCode;
	public static float Accuracy=0;
	public static ViewGroup _textViewcontainer = null;





	/**
	 * Registered with the LocationManager in onCreate; returns on every event without acting.
	 */
	private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener()  {  
		@Override  
		public void onGpsStatusChanged(int event) {  
			switch (event) {  
			default:
				return;
			}  
		}  

	};  

	/**
	 * Stops route guidance and map refreshing while hidden; tmrCheckOffline keeps running, and
	 * onResume restarts all three.
	 */
	@Override  
	protected void onPause() {  
		tmrInstructions.stop();
		tmrRefreshMap.stop();

		super.onPause();  

	}

	/**
	 * The first press only arms doubleBackToExitPressedOnce and shows a hint; a second press
	 * within 2000 ms falls through to the normal back behaviour. For example, presses at 0 ms and
	 * 1500 ms exit, while presses at 0 ms and 2500 ms show the hint twice.
	 */
	@Override
	public void onBackPressed() 
	{
		// Saved before deciding, so even a single press persists the map position and settings.
		write_Parameters_toPreferences();
		if (doubleBackToExitPressedOnce) 
		{
			super.onBackPressed();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, R.string.msg98, Toast.LENGTH_SHORT).show();

		// Disarms the flag after two seconds so a later single press does not exit.
		new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				doubleBackToExitPressedOnce=false;
			}
		}, 2000);
		
	}


	@Override 
	protected void onResume() { 

		super.onResume(); 
		tmrInstructions.start();
		tmrRefreshMap.start();
		tmrCheckOffline.start();

		// Acts only when movement is false, so repeated resumes acquire the reference-counted wake
		// lock once. Updates use no minimum time and a 10 m minimum distance for both providers.
		if (lockStatic!=null && movement==false){
			movement=true;
			lockStatic.acquire();
			GPSManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 10.0f, locationListener);
			GPSManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 10.0f, locationListener);
		}

	} 

	@Override
	public void onDestroy(){ 

		// Announces state 0 before teardown so the server sees the taxi as disabled, provided
		// sendMyPosition's conditions still hold.
		TaxiState=0;
		sendMyPosition();

		// Stops ShakeWakeupService with the same action string onCreate used to start it.
		Intent serviceIntent = new Intent(BasicContext, ShakeWakeupService.class); 
		serviceIntent.setAction("RESTART_SERVICE_COMPONENT");
		stopService(serviceIntent);

		write_Parameters_toPreferences();
		// Undoes onResume's wake lock and location registration only if they are active, keeping
		// acquire and release paired.
		if (lockStatic!=null && movement==true){
			movement=false;
			lockStatic.release();
			GPSManager.removeUpdates(locationListener); 
		}
		super.onDestroy(); 

		// Ends the process after normal teardown, which also ends the two endless network threads
		// started in onCreate.
		System.exit(0);
	}


    /**
     * Scans /proc/mounts for a removable card mount point. Lines mentioning secure or asec are
     * skipped. For FAT or FUSE lines, the second space-separated column, the mount point, is kept.
     * A match against one of the known external-card paths returns at once. Otherwise the last
     * FAT/FUSE mount point seen is returned, or null when none is found or reading fails.
     */
    static String getExternalStorage() 
    {
        String sdCard = null;

        try {
            FileInputStream fs = new FileInputStream("/proc/mounts");
            DataInputStream in = new DataInputStream(fs);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            StringBuilder sb = new StringBuilder();

            while((strLine = br.readLine())!=null)
            {
    			if (  strLine.contains("secure")||strLine.contains("asec")) 
    			{
    				continue;
    			}

                if((strLine.contains("fat")||strLine.contains("fuse")))
                {
                    String[] columns = strLine.split(" ");

                    if(columns!=null && columns.length > 1)
                    {
                        sdCard =columns[1];

                        if(sdCard.equals("/storage/extSdCard")||sdCard.equals("/mnt/extSdCard")||sdCard.equals("/sdcard/external_sd")||sdCard.equals("/mnt/sdcard/external_sd")||sdCard.equals("/storage/sdcard1"))
                        {
                            in.close();
                            return sdCard;
                        }
                    }
                }
            }

            in.close();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return sdCard;
    }




	/**
	 * Maps the display rotation to offset_degrees (0, 90, 180 or 270), refreshes the size fields
	 * from the map's intrinsic rectangle and re-applies the stored center and zoom so the map
	 * keeps its view after the layout change.
	 */
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {  

		super.onConfigurationChanged(newConfig);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		switch (display.getRotation()) {

		case Surface.ROTATION_0:
			offset_degrees = 0;
			break;

		case Surface.ROTATION_90:
			offset_degrees = 90;
			break;

		case Surface.ROTATION_180:
			offset_degrees = 180;
			break;

		case Surface.ROTATION_270:
			offset_degrees = 270;
			break;

		}

		Rect mScreenRectProjection = OSMmap.getIntrinsicScreenRect(null);
		m_width = mScreenRectProjection.height();
		m_height = mScreenRectProjection.width();

		I.center_and_zoom(centerLatitude, centerLongitude, zoomL);
	}  


	/**
	 * By the time focus changes the map has been laid out, so its intrinsic rectangle gives the
	 * real width and height; the center and zoom are then re-applied.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Rect mScreenRectProjection = OSMmap.getIntrinsicScreenRect(null);
		m_width = mScreenRectProjection.width();
		m_height = mScreenRectProjection.height();
		I.center_and_zoom(centerLatitude, centerLongitude, zoomL); 
	}



	/**
	 * Builds the screen in an order that later steps rely on. It sets the context statics first,
	 * then the countdowns, fonts, notification and audio setup, the map and tile source, the view
	 * lookups and click handlers, and the bitmaps. Saved preferences come only after that, because
	 * they already drive btnTaxiState, hint2, txtStatus and the label container. Then come the
	 * timers, the telephony listener, the network threads, the overlay, the location updates and
	 * the menus, and last the registration or logo screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);


		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.initial);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		BasicContext = getBaseContext();

		ProgramAct = this;

		// When launched at boot, the app pushes itself behind the home screen and keeps
		// initialising in the background.
		if (auto_started_from_boot){
			sendtoback();
		}

		

		
		// Ride request countdown: every second it shows the whole seconds left in popupcount
		// (19999 ms left displays 19), and after 20 seconds it rejects the request.
		cntTimer = new CountDownTimer(20000, 1000) {
	        

	        public void onTick(long millisUntilFinished) {
	        	popupcount.setText(Long.toString(millisUntilFinished/1000));
	        }

	        public void onFinish() {

	        	
	        	I.reject_call();
	        }
	     };
	     
		
		// Started by accept_call. After 20 seconds it clears map focus and removes any open radial
		// menu, but only once a position is known (latitude above -999).
		cntFocus = new CountDownTimer(20000, 1000) {
	        

	        public void onTick(long millisUntilFinished) {
	        	
	        }

	        public void onFinish() {

	        	
	        	if (MylastPosition.y>-999){
		        	focusedSystem=-1;
		        	OSMmap.invalidate();
		        	MenuLayout.removeAllViews();
	        	}
	        	
	        	
	        }
	     };
	     
		
		
		
		
		
		gc = new Geocoder(BasicContext);


		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		fontB = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		fontBL = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
		FontHelper.applyFont(this,findViewById(R.id.main_layout),"fonts/Roboto-Bold.ttf");

		pendingIntent = PendingIntent.getBroadcast(this, 0,new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(this);  	
		builder.setContentIntent(pendingIntent);      


		// Converts 10 dp to pixels with rounding. At density 2.0 this is 2.0 × 10 + 0.5 = 20.5,
		// truncated to 20 px; at 1.5 it is 15.5, so 15 px.
		SCALE = BasicContext.getResources().getDisplayMetrics().density;

		float valueDips = 10.0f;
		valuePixels = (int) (SCALE * valueDips + 0.5f);

		contentResolver = getContentResolver();
		contentResolver.registerContentObserver(Uri.parse("content://sms"), true,smsSentObserver);

		aAudioManager = (AudioManager)ProgramAct.getSystemService(Context.AUDIO_SERVICE);
		aAudioManager.setMode(AudioManager.MODE_NORMAL);
		// Hardware volume keys adjust the voice-call stream while this screen is in front.
		ProgramAct.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		tpanelheader = (LinearLayout) findViewById(R.id.tpanelheader);
		tpanelfooter = (LinearLayout) findViewById(R.id.tpanelfooter);
		gasinfo = (RelativeLayout) findViewById(R.id.gasinfo);
		
		page1=(FrameLayout) findViewById(R.id.Page1);
		layoutArcMenu2 = (RelativeLayout) findViewById(R.id.layoutArcMenu2);

		OSMmap = (MapView) findViewById(R.id.OSMmap);
		OSMmap.setBuiltInZoomControls(false);
		OSMmap.setMultiTouchControls(true);
		OSMmap.setMinZoomLevel(1);
		OSMmap.setMaxZoomLevel(20);
		OSMmap.setMapOrientation(0);  
		

		OSMmap.setUseDataConnection(true);

		// Three interchangeable tile server base URLs, passed to MyTileSourceGoogle with zoom
		// limits 1 and 20, tile size 512 and a .png ending.
		String[] GoogleRoadsSource = { "http://mt0.google.com/vt/v=w2.97", "http://mt1.google.com/vt/v=w2.97", "http://mt2.google.com/vt/v=w2.97" };
		GoogleRoads = new MyTileSourceGoogle("GoogleRoads", null, 1, 20, 512, ".png", GoogleRoadsSource);
		OSMmap.setTileSource(GoogleRoads);
		OSMmap.invalidate();


		request = (RelativeLayout) findViewById(R.id.request);
		boarding = (RelativeLayout) findViewById(R.id.boarding);
		popupcount = (TextView) findViewById(R.id.popupcount);
		popupmsg3 = (TextView) findViewById(R.id.popupmsg3);
		popupmsg4 = (TextView) findViewById(R.id.popupmsg4);
		popupmsg5 = (TextView) findViewById(R.id.popupmsg5);

		btnOKRequest = (Button) findViewById(R.id.btnOKRequest);
		btnOKRequest.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				I.accept_call();
			}
		});
			
			
		btnCancelRequest = (Button) findViewById(R.id.btnCancelRequest);
		btnCancelRequest.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				I.reject_call();
			}
		});

		btnOKBoarding = (Button) findViewById(R.id.btnOKBoarding);
		btnOKBoarding.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				boarding.setVisibility(View.INVISIBLE);
				I.boarding_state();
				
				
			}
		});
			
			
		btnCancelBoarding = (Button) findViewById(R.id.btnCancelBoarding);
		btnCancelBoarding.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				boarding.setVisibility(View.INVISIBLE);
			}
		});
				
			
		btnClientAbsent = (Button) findViewById(R.id.btnClientAbsent);
		btnClientAbsent.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				boarding.setVisibility(View.INVISIBLE);
				I.client_absent();
			}
		});
			
		

		btnTaxiState = (Button) findViewById(R.id.btnTaxiState);
		// State button: disabled (0) goes to free. Free (1) shows the boarding panel when a
		// request was accepted and is in transition, and otherwise disables. Occupied (2)
		// disables. Every press ends with a registration prompt when the device is not registered.
		btnTaxiState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if (TaxiState==0){
					free_state();
				}else if (TaxiState==1){
					if (accepted_call && transition){
						boarding.setVisibility(View.VISIBLE);
					}else{
						disembarkation_state();
					}
				}else{
					disembarkation_state();
				}
				I.check_registration();
			}
		});

		imgengine = (ImageView) findViewById(R.id.imgengine);
		imgengine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The OBDset flag decides whether an explanation dialog comes before BlueActivity;
				// in both cases BlueActivity is started.
				if (myPrefs.getBoolean("OBDset", false)==false){
					AlertDialog.Builder alert1 = new AlertDialog.Builder(ProgramAct);
					alert1.setTitle(BasicContext.getString(R.string.msg195));  
					alert1.setMessage(BasicContext.getString(R.string.msg196));       		         
					alert1.setPositiveButton("OK",new DialogInterface.OnClickListener() 
					{ 
						public void onClick(DialogInterface dialog, int whichButton)
						{ 
							Intent iReg= new Intent(getApplicationContext(),BlueActivity.class);
							startActivity(iReg);

						}
					});         	

					alert1.show();
				}else{


					Intent iReg= new Intent(getApplicationContext(),BlueActivity.class);
					startActivity(iReg);
				}
				
			}
		});

		zoomInButton = (ImageView) findViewById(R.id.zoomInButton);
		zoomInButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{

				// Zoom is kept within 1..21, and the label and map follow the clamped value.
				zoomL++;
				if (zoomL>21){
					zoomL=21;
				}
				txtZoom.setText(Integer.toString(zoomL));

				center_and_zoom(centerLatitude,centerLongitude,zoomL);


			}
		});

		zoomOutButton = (ImageView) findViewById(R.id.zoomOutButton);
		zoomOutButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				zoomL--;
				if (zoomL<1){
					zoomL=1;
				}
				txtZoom.setText(Integer.toString(zoomL));
				center_and_zoom(centerLatitude,centerLongitude,zoomL);

			}
		});
		
		myGasButton = (ImageView) findViewById(R.id.myGasButton);
		myGasButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Two chained single-choice dialogs: the firm dialog's OK opens the fuel-type
				// dialog, and that dialog's OK sends the search. Choices persist in selectedFirm
				// and selectedType, so the next search starts from them; either Cancel empties
				// gasColl.
				final AlertDialog.Builder builder = new AlertDialog.Builder(ProgramAct);
				builder.setTitle(BasicContext.getString(R.string.msg190));  
				builder.setSingleChoiceItems(gasFirmList, selectedFirm, new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int which) 
	                {
	                	selectedFirm=which;
	                }

	            });
						

				builder.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						final AlertDialog.Builder builder2 = new AlertDialog.Builder(ProgramAct);
						builder2.setTitle(BasicContext.getString(R.string.msg191)); 
						builder2.setSingleChoiceItems(gasTypeList, selectedType, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) 
			                {
			                	selectedType=which;
			                }

			            });

						builder2.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
						// A search needs a usable connection (connected 2), an unlocked app, an
						// open writer and registration; each missing condition gets its own toast.
						if (connected==2){

						if (Lock==false){
							gasColl.clear();
							// Request fields: phone, fuel type as a 1-based number, firm index,
							// then the map center rather than the GPS position. For example, type
							// 0 and firm 3 go out as _1_3_. gasColl is emptied before sending.
							String tempstr="&&10_"+MyPhoneNumber+"_"+Integer.toString(selectedType+1)+"_"+Integer.toString(selectedFirm)+"_"+Double.toString(centerLatitude)+"_"+Double.toString(centerLongitude)+"_";
							if (out != null && Registered) {
								out.println(tempstr);
								Log.d("AAAAAAAAAA","Send to server "+tempstr);
								// Arms the 20-second port fallback in case the server does not
								// answer.
								check_server_connection();

								DisplayToast(BasicContext.getString(R.string.msg114));
							} else {
								DisplayToast(BasicContext.getString(R.string.msg115));
							}
						}else{
							DisplayToast(BasicContext.getString(R.string.lock));    		 
						}
						}else{
							DisplayToast(BasicContext.getString(R.string.msg158));  
						}	
					}
				}).setNegativeButton(BasicContext.getString(R.string.cancel), 
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						gasColl.clear();
					}
				});


						AlertDialog alert2 = builder2.create();
						alert2.show();
			}
			}).setNegativeButton(BasicContext.getString(R.string.cancel), 
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					gasColl.clear();
				}
			});


				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		imgServer = (ImageView) findViewById(R.id.imgServer);

		imgGps = (ImageView) findViewById(R.id.imgGps);
		hint2 = (ImageView) findViewById(R.id.hint2);

		licence = (ImageView) findViewById(R.id.licence);



		txtStatus = (TextView) findViewById(R.id.txtStatus);
	
		txtGasName = (TextView) findViewById(R.id.txtGasName);
		txtGasFirm = (TextView) findViewById(R.id.txtGasFirm);
		txtGasAddress = (TextView) findViewById(R.id.txtGasAddress);
		txtGasPrice = (TextView) findViewById(R.id.txtGasPrice);
		txtZoom = (TextView) findViewById(R.id.txtZoom);
		
		_textViewcontainer = (ViewGroup) findViewById(R.id.container);
		// The address label is built on the first pre-draw, when the container already has its
		// laid-out size.
		runJustBeforeBeingDrawn(_textViewcontainer, new Runnable() {
			@Override
			public void run() {
				strAddress="TAXI-TRACK";
				recreateTextView();
			}
		});

		
		targetIcon = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
		systemIcon = BitmapFactory.decodeResource(getResources(), R.drawable.system);
		gasIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.gas1);
		gasIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.gas2);
		gasIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.gas3);
		gasIcon4 = BitmapFactory.decodeResource(getResources(), R.drawable.gas4);
		gasIcon5 = BitmapFactory.decodeResource(getResources(), R.drawable.gas5);
		gasIcon6 = BitmapFactory.decodeResource(getResources(), R.drawable.gas6);
		gasIcon7 = BitmapFactory.decodeResource(getResources(), R.drawable.gas7);
		gasIcon8 = BitmapFactory.decodeResource(getResources(), R.drawable.gas8);
		gasIcon9 = BitmapFactory.decodeResource(getResources(), R.drawable.gas9);
		gasIcon10 = BitmapFactory.decodeResource(getResources(), R.drawable.gas10);
		gasIcon11 = BitmapFactory.decodeResource(getResources(), R.drawable.gas11);
		gasIcon12 = BitmapFactory.decodeResource(getResources(), R.drawable.gas12);
		gasIcon13 = BitmapFactory.decodeResource(getResources(), R.drawable.gas13);
		gasIcon14 = BitmapFactory.decodeResource(getResources(), R.drawable.gas14);
		gasIcon15 = BitmapFactory.decodeResource(getResources(), R.drawable.gas15);
		gasIcon16 = BitmapFactory.decodeResource(getResources(), R.drawable.gas16);

		// Must follow the view lookups above: it hides hint2, and free_state or
		// disembarkation_state update btnTaxiState, clear the route on OSMmap and rebuild the
		// label in _textViewcontainer.
		read_Parameters_fromPreferences();


		// Same action string that onDestroy uses to stop the service.
		Intent serviceIntent = new Intent(BasicContext, ShakeWakeupService.class); 
		serviceIntent.setAction("RESTART_SERVICE_COMPONENT");
		startService(serviceIntent);



		// Redraws the map only while a route is active, so the route overlay keeps up with
		// guidance.
		tmrRefreshMap = new Timer(100, new Runnable()
		{
			public void run()
			{
				if (r_points.size()>0){
					OSMmap.invalidate();
				}

			}
		});



		// Marks stale systems offline. For each entry, the date in ValuesCol 1 and the time in
		// ValuesCol 2 are joined and parsed. If the result is more than 120 seconds old, a State
		// of 1 becomes 0. Unparsable timestamps fall back to a far-past time, so they count as
		// stale.
		tmrCheckOffline = new Timer(30000, new Runnable()
		{
			public void run()
			{

				Date startDate=null;
				SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				Date endDate = new Date();

				for (int k=0;k<systemColl.size();k++){

					
					try {
						 // The space between the two values matches the space in the "dd-MM-yyyy
						 // HH:mm:ss" pattern.
						 startDate=outputFormat.parse(systemColl.get(k).ValuesCol.get(1)+" "+systemColl.get(k).ValuesCol.get(2));
					} catch (ParseException e) {
						try {
							startDate=outputFormat.parse("01-01-1900 00:00:00");
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					} 

					// A stamp 3 minutes old gives 180000 ms, which is 180 s > 120, so an online
					// entry is switched off; one 90 s old stays as it is.
					long diffInMs = endDate.getTime() - startDate.getTime();
					if ( TimeUnit.MILLISECONDS.toSeconds(diffInMs)>120){
						
						if (systemColl.get(k).State==1){
							systemColl.get(k).State=0;
						}
					} 


				}
			}
		});

		
		
		// Route guidance runs through road_instructions on this timer; onPause stops it.
		tmrInstructions = new Timer(500, new Runnable()
		{
			public void run()
			{

				road_instructions();

			}
		});



		telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		signalListener = new PhoneStateListener() { 
			@Override
			public void onCallForwardingIndicatorChanged(boolean cfi) {

			}

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

			}

			@Override
			public void onCellLocationChanged(CellLocation location) {

			}

			@Override
			public void onDataActivity(int direction) {

			}

			@Override
			public void onDataConnectionStateChanged(int state) {

			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {

			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				// GSM strength 0..31 is scaled to percent with integer math: 31 gives 100 and 15
				// gives 1500/31 = 48. The unknown value 99 gives 319, which the next check turns
				// into 0.
				myGsm = (signalStrength.getGsmSignalStrength() * 100) / 31;
				if (myGsm > 300) { myGsm = 0; }
				GSMlocation = (GsmCellLocation) telManager.getCellLocation();
				telManager.getNetworkOperator();
			}
		};


		try {
			telManager.listen(signalListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			// A device ID saved in preferences and read earlier by read_Parameters_fromPreferences
			// takes priority. The telephony lookup only fills an empty value, and any failure here
			// is ignored.
			if (MyIMEI==null || MyIMEI.equals("")){
				MyIMEI=telManager.getDeviceId();
			}
		} catch (Exception ex) {  }

		// Upper-cased network country code; convert_phone_number uses it to pick the dialing
		// prefix.
		MyCountryCode=telManager.getNetworkCountryIso().toUpperCase(Locale.US);
		imsi = telManager.getSubscriberId();




		// Keeps the server connection alive, reconnecting every 5 seconds when disconnected
		new Thread(new Runnable() {
			public void run() {
				while(true){


					// Only a disconnected link is retried. State 1 marks an attempt in progress,
					// so the next pass does not start a second one.
					if (connected==0){

						connected=1;
						updateConnectedStatus();

						try {
							serverAddr = InetAddress.getByName("tracking-server.example");
							
							try{

								socket = new Socket(serverAddr, MyServerPort);

								// Doubles the receive buffer of each new socket; a 65536-byte
								// default is requested as 131072.
								int oldsize = socket.getReceiveBufferSize();
								socket.setReceiveBufferSize(oldsize*2  );

								// ClientThread sends the initial setup once its writer is open.
								Thread cThread = new Thread(new ClientThread());
								cThread.start();


							}catch (IOException e2){
								// On failure the state returns to 0 and out is cleared, so senders
								// see no writer, and this loop retries after its next 5-second
								// sleep.
								connected=0;
								
								out=null;
								updateConnectedStatus();

							}

						} catch (UnknownHostException e) {
							connected=0;						
							
							out=null;
							updateConnectedStatus();
							e.printStackTrace();
						}

					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}

		}).start();


		// Position heartbeat: it sends every cycle while the taxi is not disabled, and once more
		// on the first cycle after it becomes disabled, because oldTaxiState still differs from 0
		// then. Each cycle sleeps timevib × 5 s = 10 s, and exceptions from sending are swallowed
		// so the loop keeps going.
		new Thread(new Runnable() {
			public void run() {
				int timevib=2;
				while(true){

					try{

					if (TaxiState!=0 ||  TaxiState!=oldTaxiState){
						sendMyPosition();
						oldTaxiState=TaxiState;						
					}

					}catch (Exception ex2){}

					for (int k=1;k<=timevib;k++){
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}		 
				}
			}

		}).start();

		mapController = OSMmap.getController(); 

		anotherOverlayItemArray = new ArrayList < OverlayItem > ();  

		DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(this);  

		MyItemizedIconOverlay anotherItemizedIconOverlay = new  MyItemizedIconOverlay(anotherOverlayItemArray, null, defaultResourceProxyImpl); 



		OSMmap.getOverlays().add(anotherItemizedIconOverlay);

		GPSManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Both providers feed the same listener, and locationListener itself drops readings worse
		// than 100 m.
		GPSManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 10.0f, locationListener);
		GPSManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 10.0f, locationListener);
		GPSManager.addGpsStatusListener(onGpsStatusChange); 
		gpsEnabled=GPSManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With GPS off the icon shows no position; the warning toast is suppressed after a boot
		// start.
		if (!gpsEnabled){
			if (!auto_started_from_boot){
				DisplayToast(BasicContext.getString(R.string.msg58));
			}
			gpsFix=false;
			imgGps.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gps0));
		}

		// The wake lock is created once per process; onResume and onDestroy acquire and release
		// it.
		if (lockStatic==null) {
			PowerManager pm = (PowerManager)  BasicContext.getSystemService(Context.POWER_SERVICE);
			lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"GPS:LOCK");
		}


		arcMenu2 = (ArcMenu) findViewById(R.id.arc_menu_2);
		arcMenu2.setVisibleCenter(true);
		initArcMenu2(arcMenu2, ITEM_DRAWABLES2);

		


		// Radial menu for a selected request, with entries A2, A4 and A5 around a close button;
		// each entry removes the menu from its LinearLayout parent when chosen.
		pieMenuA = new RadialMenuWidget(this);  
		pieMenuA.setSourceLocation(0, 0);  
		pieMenuA.setShowSourceLocation(true);  
		pieMenuA.setAnimationSpeed(0L);  
		pieMenuA.setIconSize(15, 30);  
		pieMenuA.setTextSize(10);  
		pieMenuA.setTextColor(0xFF000000, 255);  
		pieMenuA.setOutlineColor(0xFF000000, 225);  
		pieMenuA.setInnerRingColor(0xE0E030, 180);  
		pieMenuA.setOuterRingColor(0x93C71B, 180);   
		pieMenuA.setCenterCircle(new CloseA());
		pieMenuA.addMenuEntry(new menuItemA2());
		pieMenuA.addMenuEntry(new menuItemA4()); 
		pieMenuA.addMenuEntry(new menuItemA5()); 


		// Second radial menu, with entries C2 and C3 and its own close button.
		pieMenuC = new RadialMenuWidget(this);  
		pieMenuC.setSourceLocation(0, 0);  
		pieMenuC.setShowSourceLocation(true);  
		pieMenuC.setAnimationSpeed(0L);  
		pieMenuC.setIconSize(15, 30);  
		pieMenuC.setTextSize(10);  
		pieMenuC.setTextColor(0xFF000000, 255);  
		pieMenuC.setOutlineColor(0xFF000000, 225);  
		pieMenuC.setInnerRingColor(0xFF7590, 180);  
		pieMenuC.setOuterRingColor(0xFFBB4B, 180); 
		pieMenuC.setCenterCircle(new CloseC());
		pieMenuC.addMenuEntry(new menuItemC2());
		pieMenuC.addMenuEntry(new menuItemC3()); 

		// Full-screen layer added over the content; cntFocus empties it by removing all its
		// children.
		MenuLayout = new LinearLayout(I.BasicContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(MenuLayout, params);

		I.center_and_zoom(centerLatitude, centerLongitude, zoomL); 
		if (Lock==true){
			DisplayToast(BasicContext.getString(R.string.msg108));
		}

		// Unregistered devices go to RegisterActivity; registered ones see LogoActivity unless the
		// app was started at boot.
		if (Registered==false){

			Intent iReg= new Intent(getApplicationContext(),RegisterActivity.class);
			startActivity(iReg);


		}else{
			if (auto_started_from_boot==false){
				Intent iReg= new Intent(getApplicationContext(),LogoActivity.class);
				startActivity(iReg);
			} 
		}
		set_position_arc_menu();

	}


	/**
	 * Places the arc menu so that half of it sits past the right edge, and picks the hint image by
	 * language. The post waits for the first layout pass, and the extra 3000 ms delay gives the
	 * menu time to report its final width. The arc items call this again after each choice.
	 */
	private void set_position_arc_menu(){
		page1.post(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						float fact=SCALE/2;
						ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layoutArcMenu2
								.getLayoutParams();
						// Right margin = -width/2 + 40 × SCALE/2. At density 2.0 with a 200 px
						// menu, that is -100 + 40 = -60 px.
						layoutParams.rightMargin = (int) (-arcMenu2.getWidth() / 2 + 40 * fact);
						layoutArcMenu2.setLayoutParams(layoutParams);

						if (HintVisible){
							if (theLocale.getLanguage().equals("el")){
								hint2.setImageResource(R.drawable.hint2el);
							}else{
								hint2.setImageResource(R.drawable.hint2);
							}
						}
					}

				}, 3000);
			}
		});
	}

	/**
	 * Attaches one ImageView per drawable; each click only re-runs set_position_arc_menu.
	 */
	private void initArcMenu1(ArcMenu menu, int[] itemDrawables) {

		final int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++) {

			ImageView item = new ImageView(this);  

			item.setImageResource(itemDrawables[i]);

			final int position = i;
			menu.addItem(item, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					set_position_arc_menu();
					if (position!=0 && position!=1 && position!=2 && position!=3){
					}
				}
			});
		}
	}

	/**
	 * Attaches one ImageView per drawable in ITEM_DRAWABLES2 and dispatches clicks by index. Every
	 * click first re-positions the menu. Item 0 returns to the home view, 1 centers on the last
	 * position, 2 asks for an address to search, 3 reverse-geocodes the map center, 4 sets
	 * rotation mode and 5 restores north-up.
	 */
	private void initArcMenu2(ArcMenu menu, int[] itemDrawables) {

		final int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++) {

			ImageView item = new ImageView(this);  

			item.setImageResource(itemDrawables[i]);

			final int position = i;
			menu.addItem(item, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					set_position_arc_menu();
					// Centering on home uses homeZoom; the center statics are then updated so the
					// zoom buttons keep this spot.
					if (position==0){
						focusedSystem=-999;
						SelRotation=0;
						OSMmap.setMapOrientation(0);

						center_and_zoom(homeLatitude, homeLongitude, homeZoom);
						centerLatitude=homeLatitude;
						centerLongitude=homeLongitude;
						DisplayToast(BasicContext.getString(R.string.msg28));
					} else if(position==1){ 
						// -999 means no position yet, so only a toast is shown.
						if (MylastPosition.x==-999){
							DisplayToast(BasicContext.getString(R.string.msg29));
						}else{
							focusedSystem=-999;
							SelRotation=0;
							OSMmap.setMapOrientation(0);


							// The last position is stored as x = longitude, y = latitude, hence y
							// first here.
							center_and_zoom(MylastPosition.y,MylastPosition.x, zoomL);
							centerLatitude=MylastPosition.y;
							centerLongitude=MylastPosition.x;
							DisplayToast(BasicContext.getString(R.string.msg30));
						}} else if(position==2){

							AlertDialog.Builder alert1 = new AlertDialog.Builder(I.this);
							alert1.setTitle(BasicContext.getString(R.string.msg126));  
							alert1.setMessage(BasicContext.getString(R.string.msg127));       		         
							final EditText input = new EditText(I.this); 
							alert1.setView(input);
							alert1.setPositiveButton("OK",new DialogInterface.OnClickListener() 
							{ 
								public void onClick(DialogInterface dialog, int whichButton)
								{ 
									String value = input.getText().toString();
									// The second argument tells GetAddressPositionTask which
									// button was pressed: "0" for OK and "1" for the neutral
									// button.
									new GetAddressPositionTask().execute(value, "0");
								}
							});         	
							alert1.setNeutralButton(BasicContext.getString(R.string.msg185),new DialogInterface.OnClickListener() 
							{ 
								public void onClick(DialogInterface dialog, int whichButton)
								{ 
									String value = input.getText().toString();
									new GetAddressPositionTask().execute(value, "1");
								}
							});         	

							alert1.setNegativeButton(BasicContext.getString(R.string.cancel),new DialogInterface.OnClickListener() 
							{ 
								public void onClick(DialogInterface dialog, int whichButton)
								{ 
								}
							});         
							// The current route and label are reset as the dialog opens, before
							// any answer, so cancelling the dialog also leaves no route.
							cancel_route();

							strAddress="TAXI-TRACK";
							recreateTextView();


							alert1.show();


						} else if(position==3){
							// Reverse-geocodes the map center on a worker thread; the label
							// changes only if an address is found.
							getAddress(centerLatitude,centerLongitude);   
						}else if(position==4){
							SelRotation=1;
							focusedSystem=-1;
							DisplayToast(BasicContext.getString(R.string.msg146));
							OSMmap.invalidate();
						}else if(position==5){
							SelRotation=0;
							focusedSystem=-999;
							OSMmap.setMapOrientation(0);
							DisplayToast(BasicContext.getString(R.string.msg145));
							OSMmap.invalidate();
						}
				}
			});
		}
	}



	/**
	 * Requests a new route from the Directions web service and hands the URL to DownloadTask. The
	 * destination is kept in destinationLat/destinationLon so road_instructions can ask again from
	 * a new position. loadRoute is cleared because this route is computed, not loaded from
	 * storage.
	 */
	@Background
	protected static void find_route(double startLat, double startLon, double endLat, double endLon) {

		
		loadRoute=false;
		destinationLat = endLat;
		destinationLon = endLon;

		// Wipes the old route before the request, so it is gone from the map while the new one is
		// fetched.
		cancel_route();


		try{
		String url = "http://maps.googleapis.com/maps/api/directions/json?origin="+startLat+","+startLon+"&destination="+endLat+","+endLon+"&sensor=false";
		new DownloadTask().execute(url);   

		} catch (Exception e) {
			e.printStackTrace();
			DisplayToast(BasicContext.getString(R.string.msg83));
		}


	}
	
	
	/**
	 * Empties the route's points and segments and the guidance points, then redraws. Exceptions,
	 * such as a null map before onCreate has set it, are only logged.
	 */
	static void cancel_route(){
		try{
			
			route.getPoints().clear();
			route.getSegments().clear();
			r_points.clear();
			OSMmap.invalidate();

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Asks for a name and stores the current route as Gson JSON under the preference key "ROUTE_"
	 * + name. An empty name becomes the current timestamp, and reusing a name overwrites the
	 * earlier route.
	 */
	private static void save_route() {
		AlertDialog.Builder alert1 = new AlertDialog.Builder(ProgramAct);
		alert1.setTitle(BasicContext.getString(R.string.msg150));  
		alert1.setMessage(BasicContext.getString(R.string.msg151));       		         
		final EditText input = new EditText(ProgramAct); 
		alert1.setView(input);
		alert1.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int whichButton)
			{ 
				SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String currentDateTimeString = outputFormat.format(new Date());
				String value = input.getText().toString();
				if (value.equals("")){value=currentDateTimeString;}
				Gson gson = new Gson();
				String json = gson.toJson(route); 
				editor.putString("ROUTE_"+value, json); 
				editor.commit();
				DisplayToast(BasicContext.getString(R.string.msg152));
			}

		});         	


		alert1.setNegativeButton(BasicContext.getString(R.string.cancel),new DialogInterface.OnClickListener() 
		{   
			public void onClick(DialogInterface dialog, int whichButton)
			{   
			}
 

		});  


		alert1.show();
	}

	/**
	 * Lists every preference key starting with "ROUTE_" and replaces route with the chosen entry's
	 * JSON. The same map is walked twice, first to size the array and then to fill it, so both
	 * passes see the same key order. The keys are shown with their prefix.
	 */
	private static void load_route() {
		int num=0;
		Map<String, ?> keys = myPrefs.getAll();


		for(Map.Entry<String, ?> entry : keys.entrySet())
		{						
			if (entry.getKey().startsWith("ROUTE_")){num++;}
		}			

		final String[] items = new String[num];				
		num=0;
		for(Map.Entry<String, ?> entry : keys.entrySet())
		{
			if (entry.getKey().startsWith("ROUTE_")){
				items[num] = entry.getKey();
				num++;
			}
		}

		AlertDialog.Builder alert1 = new AlertDialog.Builder(ProgramAct);
		alert1.setTitle(BasicContext.getString(R.string.msg153));  

		alert1.setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int position) {
				String json = myPrefs.getString(items[position], "");
				Gson gson = new Gson();
				route = gson.fromJson(json, Route.class);
				OSMmap.invalidate();
			}
		});		
		AlertDialog dialog = alert1.create();
		dialog.show();
	}

	/**
	 * Same two-pass key listing as load_route. The chosen key is removed and committed; the route
	 * currently on screen is left as it is.
	 */
	private static void delete_route() {
		int num=0;
		Map<String, ?> keys = myPrefs.getAll();

		for(Map.Entry<String, ?> entry : keys.entrySet())
		{
			if (entry.getKey().startsWith("ROUTE_")){num++;}
		}			

		final String[] items = new String[num];				
		num=0;
		for(Map.Entry<String, ?> entry : keys.entrySet())
		{
			if (entry.getKey().startsWith("ROUTE_")){
				items[num] = entry.getKey();
				num++;
			}
		}

		AlertDialog.Builder alert1 = new AlertDialog.Builder(ProgramAct);
		alert1.setTitle(BasicContext.getString(R.string.msg154));  

		alert1.setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int position) {
				editor.remove(items[position]);		
				editor.commit();
				DisplayToast(BasicContext.getString(R.string.msg155));
			}
		});
		AlertDialog dialog = alert1.create();
		dialog.show();
	}
	
	
	
	
	/**
	 * Prompts for the registration code while not registered. The expected code is the XOR of
	 * TempPhoneNumber and today's date read as the digits ddMMyyyy, reduced mod 1000000 and
	 * written without leading zeros. On a match the device becomes registered, the status and
	 * preferences are updated and the initial setup goes to the server. A wrong code or an
	 * unparsable number does nothing.
	 */
	public static void check_registration(){
		
		if (Registered==false){
			
			AlertDialog.Builder alert1 = new AlertDialog.Builder(ProgramAct);
			alert1.setTitle(BasicContext.getString(R.string.msg183));  
			alert1.setMessage(BasicContext.getString(R.string.msg184));       		         
			final EditText input = new EditText(ProgramAct); 
			alert1.setView(input);
			alert1.setPositiveButton("OK",new DialogInterface.OnClickListener() 
			{ 
				public void onClick(DialogInterface dialog, int whichButton)
				{ 
						String value = input.getText().toString();
						if (value.length()>0){				
							try{
							
							SimpleDateFormat outputFormat = new SimpleDateFormat("ddMMyyyy");
							String currentDateTimeString = outputFormat.format(new Date());
							long aa1=Long.parseLong(TempPhoneNumber);
							long aa2=Long.parseLong(currentDateTimeString);		
							// An XOR result of 9876543210 gives 543210; a result whose last six
							// digits are 000042 expects "42".
							long aa3= (aa1 ^ aa2) % 1000000;			
							// Compared as text, so input typed with leading zeros never matches.
							if (value.equals(Long.toString(aa3))){
									Registered=true;
									MyPhoneNumber=TempPhoneNumber;	
									update_permissions();
									write_Parameters_toPreferences();
									ClientThread.send_initial_setup_to_server();									
							}	

							}catch(Exception ex){}
						}else{
							DisplayToast(BasicContext.getString(R.string.msg135));
						}
				}
			});         	


			alert1.setNegativeButton(BasicContext.getString(R.string.cancel),new DialogInterface.OnClickListener() 
			{   
				public void onClick(DialogInterface dialog, int whichButton)
				{   
				}


			});  


			alert1.show();
			
		}
	}	
	

	/**
	 * Encodes s as UTF-8 bytes and decodes those bytes as ISO-8859-7 (Greek); returns null when
	 * either charset is unsupported.
	 */
	public static String convertToUTF8(String s) {
		String out = null;
		try {
			out = new String(s.getBytes("UTF-8"), "ISO-8859-7");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return out;
	}   

	/**
	 * Enters free state (1): clears the request flags, the system list and the selected pickup,
	 * updates the button and drops the route.
	 */
	public static void free_state(){
		TaxiState=1;
		transition=false;
		accepted_call=false;	
		btnTaxiState.setText(R.string.statefree);
		btnTaxiState.setBackgroundResource(R.drawable.buttonfree);
		systemColl.clear();
		selLatitude=-999;
		selLongitude=-999;
		cancel_route();
	} 


	/**
	 * Enters occupied state (2). &&18 with the requester's identifier goes out only after an
	 * accepted request; the pickup and route are cleared because the ride has started.
	 */
	public static void boarding_state(){
		if (accepted_call){
			try {
				// Exceptions, such as a selectedID outside systemColl, are swallowed, and the
				// state change below still happens.
				String tempstr="&&18_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_";
				if (out != null && Registered) {
					out.println(tempstr);
				}

			}catch (Exception ex2){}
		}

		TaxiState=2;
		transition=false;
		btnTaxiState.setText(R.string.stateoccupied);
		btnTaxiState.setBackgroundResource(R.drawable.buttonoccupied);
		selLatitude=-999;
		selLongitude=-999;
		cancel_route();
	} 


	/**
	 * Disables the taxi (0) when the client is absent. For an accepted request it sends &&19 and
	 * then &&22 for the same requester. It then clears the request, the systems, the pickup, the
	 * route and the address label. Send failures are swallowed, so the local reset always runs.
	 */
	public static void client_absent(){
		
		if (accepted_call){
		try {
			String tempstr="&&19_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_";
			if (out != null && Registered) {
				out.println(tempstr);
			}
			tempstr="&&22_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_";
			if (out != null && Registered) {
				out.println(tempstr);
			}

		}catch (Exception ex2){}
		}
		

		TaxiState=0;
		transition=false;		
		accepted_call=false;		
		btnTaxiState.setText(R.string.statedisabled);
		btnTaxiState.setBackgroundResource(R.drawable.buttondisabled);
		systemColl.clear();
		selLatitude=-999;
		selLongitude=-999;
		cancel_route();
		strAddress="TAXI-TRACK";
		recreateTextView();
	} 

	/**
	 * Ends a ride and disables the taxi (0). For an accepted request it sends &&19, plus &&39 with
	 * the straight-line metres from the acceptance point (startLat/startLon from accept_call) to
	 * the current position when that exceeds 100 m; 1234.6 m goes out as 1235. The local reset
	 * afterwards matches client_absent.
	 */
	public static void disembarkation_state(){


		if (accepted_call){

			try {
					String tempstr="&&19_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_";
					if (out != null && Registered) {
						out.println(tempstr);
					}
					float[] results = new float[2]; long straightDist=0; 

					try{
						// If the distance call throws, straightDist stays 0 and no &&39 is sent.
						Location.distanceBetween(myLatitude, myLongitude, startLat, startLon, results);
						straightDist = Math.round(results[0]);
					}catch(Exception e){

					} 

					if (straightDist>100){
						String strDist=Long.toString(straightDist);
						tempstr="&&39_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_"+strDist+"_";
						if (out != null && Registered) {
							out.println(tempstr);
						}
					} 

			}catch (Exception ex){ex.printStackTrace();}
		}	
		TaxiState=0;
		transition=false;		
		accepted_call=false;		
		btnTaxiState.setText(R.string.statedisabled);
		btnTaxiState.setBackgroundResource(R.drawable.buttondisabled);
		systemColl.clear();
		selLatitude=-999;
		selLongitude=-999;
		cancel_route();
		strAddress="TAXI-TRACK";
		recreateTextView();


	} 


	/**
	 * Called after a request is sent. It posts a one-shot check to the main looper, so callers on
	 * any thread get the same delayed check.
	 */
	public static void check_server_connection(){
		hasPortCommunication=false;
		final Handler mHandler = new Handler(Looper.getMainLooper());

		// Without an answer within 20 seconds, switch to the other server port and reconnect.
		// Only a link still up is switched, so two checks pending at once switch it once.
		mHandler.postDelayed(new Runnable(){
			public void run() {
				if (hasPortCommunication == false && connected == 2) {

					DisplayToast(BasicContext.getString(R.string.msg192));

					// Only the two known ports are swapped, and any other value stays. The
					// reconnect loop picks up the new port on its next pass, within 5 seconds.
					if (MyServerPort==2001){
						MyServerPort=9980;
					}else if (MyServerPort==9980){
						MyServerPort=2001;
					}


					connected=0;
					updateConnectedStatus();

				}

			}
		},20000);
	}



	/**
	 * Builds a country-prefixed number without '+'. Each table entry holds the ISO code, the '+'
	 * prefix and, after ':', the trunk digits to drop: 0, 1 or 8 drop one leading digit, 01, 06 or
	 * 09 drop two, and X drops none. For DE (+49, trunk 0), a number 030… becomes 4930…. An
	 * unknown country leaves the number as given, minus any '+'.
	 */
	public static String createInternationalPhoneNumber(String country, String phonenumber){
		String match = null;
		String number = phonenumber;
		String[] cc =  {"AD+376:X","AE+971:0","AF+93:0","AG+1:1","AI+1:1","AL+355:0","AM+374:0","AN+599:0","AO+244:0","AQ+672:0","AR+54:0","AS+1:1","AT+43:0","AU+61:0","AW+297:X","AX+358:0","AZ+994:0","BA+387:0","BB+1:1","BD+880:0","BE+32:0","BF+226:X","BG+359:0","BH+973:X","BI+257:X","BJ+229:X","BL+590:X","BM+1:1","BN+673:X","BO+591:0","BQ+599:0","BR+55:0","BS+1:1","BT+975:X","BW+267:X","BY+375:8","BZ+501:X","CA+1:1","CC+61:0","CD+243:0","CF+236:X","CG+242:X","CH+41:0","CI+225:X","CK+682:X","CL+56:0","CM+237:X","CN+86:0","CO+57:09","CR+506:X","CU+53:0","CV+238:X","CW+599:0","CX+61:0","CY+357:X","CZ+420:X","DE+49:0","DJ+253:X","DK+45:X","DM+1:1","DO+1:1","DZ+213:7","EC+593:0","EE+372:X","EG+20:0","EH+212:0","ER+291:0","ES+34:X","ET+251:0","FI+358:0","FJ+679:X","FK+500:X","FM+691:1","FO+298:X","FR+33:X","GA+241:X","GB+44:0","GD+1:1","GE+995:0","GF+594:0","GG+44:0","GH+233:0","GI+350:X","GL+299:X","GM+220:X","GN+224:X","GP+590:X","GQ+240:X","GR+30:X","GT+502:X","GU+1:1","GW+245:X","GY+592:X","HK+852:X","HN+504:X","HR+385:0","HT+509:X","HU+36:06","ID+62:0","IE+353:0","IL+972:0","IM+44:0","IN+91:0","IO+246:X","IQ+964:0","IR+98:0","IS+354:X","IT+39:X","JE+44:0","JM+1:1","JO+962:0","JP+81:0","KE+254:0","KG+996:0","KH+855:0","KI+686:0","KM+269:X","KN+1:1","KP+850:X","KR+82:0","KW+965:X","KY+1:1","KZ+7:8","LA+856:0","LB+961:0","LC+1:1","LI+423:X","LK+94:0","LR+231:X","LS+266:X","LT+370:0","LU+352:X","LV+371:X","LY+218:0","MA+212:0","MC+377:X","MD+373:0","ME+382:0","MF+590:X","MG+261:X","MH+692:1","MK+389:0","ML+223:X","MM+95:X","MN+976:01","MO+853:X","MP+1:1","MQ+596:X","MR+222:X","MS+1:1","MT+356:X","MU+230:X","MV+960:X","MW+265:X","MX+52:01","MY+60:0","MZ+258:X","NA+264:0","NC+687:X","NE+227:X","NF+672:0","NG+234:0","NI+505:0","NL+31:0","NO+47:X","NP+977:0","NR+674:X","NU+683:X","NZ+64:0","OM+968:X","PA+507:X","PE+51:0","PF+689:0","PG+675:X","PH+63:0","PK+92:0","PL+48:0","PM+508:X","PN+870:0","PR+1:1","PS+970:0","PT+351:X","PW+680:X","PY+595:0","QA+974:X","RE+262:X","RO+40:0","RS+381:0","RU+7:8","RW+250:X","SA+966:0","SB+677:X","SC+248:X","SD+249:0","SE+46:0","SG+65:X","SH+290:X","SI+386:0","SJ+47:0","SK+421:0","SL+232:0","SM+378:X","SN+221:X","SO+252:X","SR+597:X","SS+211:0","ST+239:X","SV+503:X","SX+1:1","SY+963:0","SZ+268:0","TC+1:1","TD+235:X","TG+228:X","TH+66:0","TJ+992:8","TK+690:X","TL+670:X","TM+993:8","TN+216:0","TO+676:X","TR+90:0","TT+1:1","TV+688:X","TW+886:0","TZ+255:0","UA+380:0","UG+256:0","US+1:1","UY+598:0","UZ+998:8","VA+39:X","VC+1:1","VE+58:0","VG+1:1","VI+1:1","VN+84:0","VU+678:X","WF+681:X","WS+685:X","YE+967:0","YT+262:X","ZA+27:0","ZM+260:0","ZW+263:0"};
		for (int i=0;i<cc.length;i++) if (country.equals(cc[i].substring(0,2)))
		{
			match=cc[i]; break;
		}
		if (match != null)
		{
			match=match.substring(2,match.length());
			String delimiter = ":";
			String[] splits = match.split(delimiter);
			String prefix=splits[0]; String trunk=splits[1];
			if (trunk.equals("0") || trunk.equals("1") || trunk.equals("8"))
				number = prefix+number.substring(1,number.length());
			else
				if (trunk.equals("01") || trunk.equals("06") || trunk.equals("09"))
					number = prefix+number.substring(2,number.length());
				else
					number = prefix+number;
		}
		return number.replace("+", "");
	}


	/**
	 * Wakes the phone for an incoming event: vibrates for 5 s, turns the screen on with a bright
	 * wake lock, disables the keyguard and brings this activity to the front.
	 */
	public static void returnfromsleep(){

		Vibrator v = (Vibrator) BasicContext.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(5000);

		PowerManager pm = (PowerManager) BasicContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		screenLock.acquire(); 

		KeyguardManager km = (KeyguardManager) BasicContext.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock =  km.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();

		bringtofront();

	}

	/**
	 * Starts the home screen in a new task, which moves this app to the background.
	 */
	public static void sendtoback() {

		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BasicContext.startActivity(startMain);

	}

	/**
	 * Reopens this activity by explicit component; NEW_TASK is required when starting from a
	 * non-activity context such as BasicContext.
	 */
	public static void bringtofront(){		     
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setComponent(new ComponentName("com.welridor.taxitrackcab", "com.welridor.taxitrackcab.I"));
		BasicContext.startActivity(intent);
	}

	/**
	 * Slide animations move by one parent width: inFromRight starts at x = +1.0 × parent width and
	 * ends at 0. All four share the 240 ms accelerate timing from setProperties.
	 */
	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  (float) +1.0, Animation.RELATIVE_TO_PARENT, (float) 0.0,
		Animation.RELATIVE_TO_PARENT,  (float)0.0, Animation.RELATIVE_TO_PARENT,   (float) 0.0
		);
		 
		return setProperties(inFromRight);
	} 
	 
	private Animation outToRightAnimation() {
		Animation outToRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  (float) 0.0, Animation.RELATIVE_TO_PARENT, (float) +1.0,   
		Animation.RELATIVE_TO_PARENT,  (float) 0.0, Animation.RELATIVE_TO_PARENT,  (float) 0.0);
		return setProperties(outToRight);
	} 
	 
	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  (float) -1.0, Animation.RELATIVE_TO_PARENT, (float) 0.0,    
		Animation.RELATIVE_TO_PARENT, (float) 0.0, Animation.RELATIVE_TO_PARENT,   (float)0.0 );
		return setProperties(inFromLeft);
	} 
	 
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  (float) 0.0, Animation.RELATIVE_TO_PARENT, (float) -1.0,    
		Animation.RELATIVE_TO_PARENT,  (float) 0.0, Animation.RELATIVE_TO_PARENT,  (float) 0.0);
		return setProperties(outtoLeft);
	} 
	 
	private Animation setProperties(Animation animation) {
		animation.setDuration(ANIMATION_TIME);             
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}


	/**
	 * Parses a local "dd-MM-yyyy HH:mm:ss" time in the default zone, then formats it in UTC. In a
	 * zone two hours ahead of UTC, 12:00:00 comes out as 10:00:00, with the day moved back when
	 * that crosses midnight.
	 */
	public static String date_Local_to_UTC(String Local_time){
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date dt1 = null;
		try {
			dt1 = outputFormat.parse(Local_time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateAsString = outputFormat.format(dt1);
		return dateAsString;
	}


	/**
	 * Inverse of date_Local_to_UTC: parses the text as UTC and formats it in the device's zone, so
	 * 10:00:00 UTC reads 12:00:00 in a zone two hours ahead.
	 */
	public static String date_UTC_to_Local(String UTC_time){

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dt = null; 
		try {
			dt = sdf.parse (UTC_time);
		} catch (Exception e2){
			e2.printStackTrace();
		} 
		String utc= sdf.format(dt);
		Calendar cl = Calendar.getInstance();
		TimeZone z = cl.getTimeZone();
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		sdf2.setTimeZone(z);
		String result= sdf2.format(dt) ; 
		return result;
	}



	/**
	 * Turns the screen on, disables the keyguard and sets window flags on the UI thread so the
	 * activity shows over the lock screen and keeps the screen on.
	 */
	public void wakeDevice(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"TAG");
		wakeLock.acquire();     
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();     
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Callable from the network threads because the icon change is posted to the view's thread;
	 * states 0 and 1 both show the offline icon.
	 */
	public static void updateConnectedStatus(){
		try{
			imgServer.post(new Runnable() {
				public void run() {					

					if (I.connected<=1){	
						imgServer.setImageBitmap(BitmapFactory.decodeResource(BasicContext.getResources(), R.drawable.server0));
					}else if (connected==2){
						imgServer.setImageBitmap(BitmapFactory.decodeResource(BasicContext.getResources(), R.drawable.server1));
					} 
				}
			});

		}catch(Exception e){}




	}


	/**
	 * Turns '-', ' ' and ':' into '_' for use in file names, so "a-b c:d" becomes "a_b_c_d".
	 */
	public String convert_file(String name) {
		String newstr=name.replace('-', '_');
		newstr=newstr.replace(' ', '_');
		newstr=newstr.replace(':', '_');
		return    newstr;
	}


	public static I getProgramActivity() {
		return ProgramAct;
	}



	/**
	 * Shared by the GPS and network providers. Only readings that report accuracy are considered.
	 * At 100 m or better the reading updates the rounded position, the trail and the pickup check,
	 * then redraws; worse readings only switch the icon to no position.
	 */
	public static LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			GPSlocation=location;
			if (GPSlocation.hasAccuracy()){
				Accuracy = GPSlocation.getAccuracy();
				if (Accuracy<=100){
					gpsFix=true;	
					imgGps.setImageBitmap(BitmapFactory.decodeResource(BasicContext.getResources(), R.drawable.gps1));

					try {
						// Round-trips through coords and the locale number format to cut
						// coordinates to at most seven decimals. Parsing with the locale format
						// matches the decimal separator coords used when formatting.
						myLatitude=numberFormat.parse(coords.format(GPSlocation.getLatitude())).doubleValue();
						myLongitude=numberFormat.parse(coords.format(GPSlocation.getLongitude())).doubleValue();

					} catch (ParseException e) {
						e.printStackTrace();
					}
					// The first good reading centres the map at zoom 16 and sends the position at
					// once instead of waiting for the ten-second heartbeat.
					if (gpsFirstFix==false){
						centerLatitude=myLatitude;
						centerLongitude=myLongitude;
						center_and_zoom(centerLatitude,centerLongitude,16);
						gpsFirstFix=true;
						sendMyPosition();
					}
					addMyPosition();
					if (selLatitude>-999){
						check_boarding(); 
					}
					OSMmap.invalidate();	
				} else {
					gpsFix=false;
					imgGps.setImageBitmap(BitmapFactory.decodeResource(BasicContext.getResources(), R.drawable.gps0)); 
				}

			}

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};


	/**
	 * Geocodes free text through the Google geocoding web service and returns the parsed JSON. The
	 * address is URL-encoded first. Network errors leave the body empty, and an empty or invalid
	 * body yields an empty JSONObject rather than null.
	 */
	public static JSONObject getLocationInfo(String address) 
	{
		StringBuilder stringBuilder = new StringBuilder();
		try
		{
			address = URLEncoder.encode(address, "UTF-8");    
			HttpPost httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?address=" + address + "&sensor=false");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			stringBuilder = new StringBuilder();    


			response = client.execute(httppost);
			HttpEntity entity = response.getEntity();
			// The service answers in UTF-8, so characters are decoded rather than read as bytes.
			InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
			int b;
			while ((b = stream.read()) != -1) 
			{
				stringBuilder.append((char) b);
			}

		}
		catch(ClientProtocolException e)
		{
		}
		catch (IOException e)
		{
		}  


		JSONObject jsonObject = new JSONObject();
		try 
		{
			jsonObject = new JSONObject(stringBuilder.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;  
	} 

	/**
	 * Finds the route point nearest to the last position. Within 50 m it trims all points before
	 * that one, or cancels the route when fewer than three points remain from there on. Beyond 100
	 * m it requests a fresh route to the stored destination, unless the route was loaded from
	 * storage. Between 50 and 100 m nothing changes.
	 */
	public static void road_instructions(){
		if (r_points.size()>0){
		double dist=0; double min_dist=999999; float[] results= new float[2]; int pointer=-1;

		for (int k=0;k<r_points.size();k++){
			try{
				Location.distanceBetween(MylastPosition.y, MylastPosition.x,r_points.get(k).y,r_points.get(k).x, results);
				dist= results[0];
			}catch (Exception e){
			}
			if (dist<min_dist){
				min_dist=dist;
				pointer=k;
			}
		}

		if (min_dist<50){
			// With 20 points and the nearest at index 18, 20 - 18 = 2 < 3, so the destination
			// counts as reached.
			if ((r_points.size()-pointer)<3){
				cancel_route();
				return;
			}
			for (int j = 0; j < route.getSegments().size()-1; j++) {
				GeoPoint gp1=route.getSegments().get(j).startPoint();
				try{
					Location.distanceBetween(MylastPosition.y, MylastPosition.x,gp1.getLatitudeE6()/1E6, gp1.getLongitudeE6()/1E6, results);
					dist= results[0];
				}catch (Exception e){
				}  	

			}    	

			// drop the route points already passed
			for (int k=0;k<pointer;k++){
				// Removing index 0 pointer times moves the nearest point to the front; pointer 4
				// removes the first four points.
				r_points.remove(0);
			}			
		}else{
			// too far from the route: recalculate it
			if (min_dist>100 && loadRoute==false){

				find_route(MylastPosition.y,MylastPosition.x,destinationLat,destinationLon);
			} 
		}	

		}

	} 




	/**
	 * Sets the zoom before the center, redraws, and keeps zoomL and the zoom label equal to the
	 * value passed, so callers such as the first-position path can override the current zoom.
	 */
	public static void center_and_zoom(double lat, double lon, int zoom) {

		mapController.setZoom(zoom);
		mapController.setCenter(new org.osmdroid.util.GeoPoint(lat, lon));

		OSMmap.invalidate();

		txtZoom.setText(Integer.toString(zoom));
		zoomL = zoom;
	} 

	
	
	/**
	 * Accepts the pending request: stops the reject countdown, starts cntFocus, enters transition,
	 * hides the request panel, and silences the speaker and media player. It then records the
	 * current position as the pickup start for the &&39 distance and sends &&26 with flag 1 for
	 * the selected requester.
	 */
	public static void accept_call(){
		accepted_call=true;	
		
		cntTimer.cancel();
		cntFocus.start();
		transition=true;
		btnTaxiState.setText(R.string.staterequest);
		btnTaxiState.setBackgroundResource(R.drawable.buttonrequest);
		request.setVisibility(View.INVISIBLE);
		startLat = myLatitude;
		startLon = myLongitude;
		                                           
		aAudioManager.setSpeakerphoneOn(false);                                                             
		mp.stop();
		
		
		// The identifier comes from systemColl at selectedID; the trailing _1_ marks acceptance,
		// while reject_call sends _0_.
		String tempstr="&&26_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_1_";
		if (out != null && Registered) {
			out.println(tempstr);
		}
	}
	

	
	/**
	 * Rejects the pending request: resets the flags and pickup, hides the panel, stops the sound,
	 * sends &&26 with flag 0, removes the request from systemColl and clears the label and route.
	 * Called by the Cancel button and by cntTimer when 20 seconds pass unanswered.
	 */
	public static void reject_call(){
		accepted_call=false;	
		
		cntTimer.cancel();
		transition=false;
		selLatitude=-999;
		selLongitude=-999;
		request.setVisibility(View.INVISIBLE);
		aAudioManager.setSpeakerphoneOn(false);
		mp.stop();

		try{				
			String tempstr="&&26_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_0_";
			if (out != null && Registered) {
				out.println(tempstr);
			}
				
				// Removal shifts later entries down, so after this selectedID names a different
				// entry or none.
				systemColl.remove(selectedID);	
			}catch(Exception e){}
				
			strAddress="TAXI-TRACK";
			recreateTextView();
			cancel_route();
	}
	
	
	
	/**
	 * Rebuilds the address label from strAddress. The work is posted to the container, so it runs
	 * after layout and on the view's thread, which lets getAddress call it from a worker thread.
	 * The text view is sized to the container, and its starting text size is derived from the
	 * container height.
	 */
	protected static void recreateTextView() 
	{
		_textViewcontainer.post(new Runnable() {
			public void run() 
			{
				_textViewcontainer.removeAllViews();

				int maxWidth = _textViewcontainer.getWidth();  
				int maxHeight = _textViewcontainer.getHeight();

				AutoResizeTextView textView = new AutoResizeTextView(BasicContext);
				textView.setGravity(Gravity.CENTER);

				textView.setMaxLines(3);

				textView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxHeight,BasicContext.getResources().getDisplayMetrics())); 
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setEnableSizeCache(false);

				textView.setEnableSizeCache(false);

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(maxWidth,maxHeight );

				textView.setLayoutParams(params);
				textView.setTypeface(fontB); 
				textView.setTextColor(Color.CYAN);
				textView.setText(strAddress);
				_textViewcontainer.addView(textView);
			}
		});
	}




	/**
	 * Runs runnable once, right before the next draw of view, then unregisters itself; returning
	 * true lets that draw go ahead.
	 */
	public static void runJustBeforeBeingDrawn(final View view, final Runnable runnable){
		final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				runnable.run();
				final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
				viewTreeObserver.removeOnPreDrawListener(this);
				return true;
			}
		};
		view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	
	public static void getAddress(final double lat, final double lon) {
	    new Thread(new Runnable() {
	    	public void run() {
	    		try {
	    			List<Address> addresses = gc.getFromLocation(lat, lon, 1);
	    			if (addresses != null && addresses.size() > 0) {
	    				address = addresses.get(0);
	    				StringBuilder sb = new StringBuilder();
	    				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
	    					if (i > 0) { sb.append(", "); }
	    					sb.append(address.getAddressLine(i));
	    				}
	    				strAddress = sb.toString();
	    				recreateTextView();
	    			}
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }).start();
	}

	/**
	 * Forces an exact measure and layout at the view's current size and position, then copies the
	 * drawing cache into a bitmap before turning the cache off again.
	 */
	public static Bitmap getBitmapScreenshot(View view) {
		  view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(),
		            View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
		            view.getHeight(), View.MeasureSpec.EXACTLY));
		  view.layout((int) view.getX(), (int) view.getY(),
		            (int) view.getX() + view.getMeasuredWidth(), (int) view.getY()
		                      + view.getMeasuredHeight());
		  view.setDrawingCacheEnabled(true);
		  view.buildDrawingCache(true);
		  Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		  view.setDrawingCacheEnabled(false);
		  return bitmap;
	}

	/**
	 * Sends the &&01 position line: phone, current time in UTC, a constant 1, latitude, longitude,
	 * TaxiState, and the requester's identifier when a request is accepted. Nothing is sent unless
	 * the device is registered, unlocked, has a phone number, a position and a usable writer. A
	 * write error reported by checkError drops the link, so the reconnect loop starts over.
	 */
	public static void sendMyPosition() {


		if (Registered && !Lock && !MyPhoneNumber.equals("") && myLatitude>-999){
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			String currentDateTimeString = outputFormat.format(new Date());  
			// Timestamps go to the server in UTC whatever the device zone is.
			String date1=date_Local_to_UTC(currentDateTimeString);
			String strSelectedPhone="";

			// The range check stops a stale selectedID from throwing here; otherwise the field
			// stays empty.
			if (selectedID<systemColl.size() &&  selectedID>=0  &&  accepted_call){
				strSelectedPhone=systemColl.get(selectedID).TelePhoneIMEI;
			}

			if (connected==2 && out!=null) {
				try{

						String strPos="&&01_"+MyPhoneNumber+"_"+date1+"_1_"+myLatitude+"_"+myLongitude+"_"+TaxiState+"_"+strSelectedPhone+"_";
						if (out != null) {
						
						
						out.println(strPos);
						// PrintWriter does not throw on IO errors, so checkError is the way to
						// learn that the socket write failed.
						if (out.checkError()) {
							connected=0;
							out=null;
							updateConnectedStatus();
						}
					}
				
				}catch (Exception ex){}
			}
		}
	}

	
	
	/**
	 * Shows the boarding panel and brings the app forward once the position is within 100 m of the
	 * selected pickup. If the distance cannot be computed, the 10000 m default keeps the panel
	 * hidden.
	 */
	public static void check_boarding(){
		float[] results= new float[2]; double dist=10000;
		try{
			Location.distanceBetween(myLatitude, myLongitude,selLatitude,selLongitude, results);
			dist= results[0];
		}catch (Exception e){}

		if (dist<=100){
			boarding.setVisibility(View.VISIBLE);
			bringtofront();
		}		
	}

	
	/**
	 * Appends the position to m_points with a local timestamp, updates MylastPosition, and drops
	 * the oldest point once the list passes 1000, so it holds at most 1000 entries.
	 */
	public static void addMyPosition() {
		if (myLatitude>-999){
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			String currentDateTimeString = outputFormat.format(new Date());	

			PointCustom aPointX= new PointCustom(myLongitude,myLatitude,currentDateTimeString);
			m_points.add(aPointX);
			MylastPosition.y=myLatitude;
			MylastPosition.x=myLongitude;
			if (m_points.size()>1000){m_points.remove(0);}
		}
	}



	/**
	 * Sets this window's brightness; 0 to 1 is a fraction of full brightness, and a negative value
	 * means follow the system setting.
	 */
	public void setBright(float value) {
		Window mywindow = getWindow();
		WindowManager.LayoutParams lp = mywindow.getAttributes();
		lp.screenBrightness = value;
		mywindow.setAttributes(lp);
	}


	/**
	 * Binary mode copies the low byte of each character, up to 160, into a data message on
	 * SMS_PORT with sent and delivered intents. Text longer than 160 characters is split by
	 * divideMessage and sent as multipart without intents. Shorter text goes as one message with
	 * both intents, and send errors are ignored.
	 */
	static void sendSms(String phonenumber,String message,boolean isBinary)
	{
		SmsManager manager = SmsManager.getDefault();
		PendingIntent piSend = PendingIntent.getBroadcast(BasicContext, 0, new Intent(SMS_SENT), 0);
		PendingIntent piDelivered = PendingIntent.getBroadcast(BasicContext, 0, new Intent(SMS_DELIVERED), 0);
		if (isBinary) {
			byte[] data = new byte[message.length()];
			for (int index=0; index<message.length() && index < MAX_SMS_MESSAGE_LENGTH;++index)
			{
				data[index] = (byte)message.charAt(index);
			}
			manager.sendDataMessage(phonenumber, null, (short) SMS_PORT, data,piSend, piDelivered);
		} else {
			int length = message.length();
			if(length > MAX_SMS_MESSAGE_LENGTH) {
				ArrayList<String> messagelist = manager.divideMessage(message);
				manager.sendMultipartTextMessage(phonenumber, null, messagelist, null, null);
			}
			else {
				try {
					manager.sendTextMessage(phonenumber, null, message, piSend,piDelivered);
				} catch (Exception ex) {}
			}
		}
	}


	/**
	 * Loads the shared "myPrefs" file into the statics and keeps its editor for later writes.
	 * Coordinates are stored as floats, so about seven significant digits come back. Registered is
	 * only read when not already true, and is cleared when no phone number is stored. Last, the
	 * saved start state is applied and the status text refreshed.
	 */
	void read_Parameters_fromPreferences(){
		myPrefs=getSharedPreferences("myPrefs", MODE_PRIVATE);
		editor = myPrefs.edit();

		centerLatitude=myPrefs.getFloat("centerLatitude", 37.975426f);
		centerLongitude=myPrefs.getFloat("centerLongitude", 23.736220f);
		zoomL=myPrefs.getInt("zoomL", 6);



		MyPhoneNumber=myPrefs.getString("MyPhoneNumber", ""); 

		homeLatitude=myPrefs.getFloat("homeLatitude", 37.975426f);
		homeLongitude=myPrefs.getFloat("homeLongitude", 23.736220f);

		if (Registered==false){Registered=myPrefs.getBoolean("Registered", false);}
		if (MyPhoneNumber.equals("")){Registered=false;}

		DriverName = myPrefs.getString("DriverName", "");	
		PlateNo = myPrefs.getString("PlateNo", "");	
		PlateNo=PlateNo.toUpperCase();
		// After upper-casing, the plate keeps only Latin letters, digits and Greek letters, so
		// "ab-12 3" becomes "AB123".
		PlateNo=PlateNo.replaceAll("[^A-Za-z0-9\u0391-\u03a9\u03b1-\u03c9]", "");

		Lock = myPrefs.getBoolean("Lock", false);
		HintVisible = myPrefs.getBoolean("HintVisible", true);

		if (HintVisible==false){hint2.setVisibility(View.INVISIBLE);}


		// The current port is the default, so a first run keeps 2001.
		MyServerPort = myPrefs.getInt("MyServerPort", MyServerPort);
		MyIMEI = myPrefs.getString("MyIMEI", "");

		
		initialFreeState = myPrefs.getBoolean("initialFreeState", true);
		if (initialFreeState){
			free_state();
		}else{
			disembarkation_state();
		}
		
		
		update_permissions();

	}

	/**
	 * Status text: unlocked and registered shows nothing, unlocked and unregistered shows the
	 * unregistered text, and locked shows a locked text with or without registration. Posted to
	 * txtStatus so non-UI callers can use it.
	 */
	public static void update_permissions() {
		txtStatus.post(new Runnable() {
			public void run() {
				txtStatus.setText("");
				if (Lock==false){
					if (Registered==false){
						txtStatus.setText(BasicContext.getString(R.string.unregistered));
					}
				}else{
					if (Registered==false){
						txtStatus.setText(BasicContext.getString(R.string.unregisteredlocked));
					}else{
						txtStatus.setText(BasicContext.getString(R.string.locked));
					} 
				} 
			}});
	} 

	/**
	 * Writes all persisted settings in one commit. The editor comes from
	 * read_Parameters_fromPreferences, so this must not run before it. Latitude and longitude are
	 * cast to float.
	 */
	public static void write_Parameters_toPreferences(){
		editor.putFloat("centerLatitude", (float) centerLatitude);
		editor.putFloat("centerLongitude", (float) centerLongitude);
		editor.putInt("zoomL", zoomL);
		editor.putFloat("homeLatitude", (float) homeLatitude);
		editor.putFloat("homeLongitude", (float) homeLongitude);	
		editor.putString("MyPhoneNumber", MyPhoneNumber);
		editor.putBoolean("Registered", Registered); 
		editor.putBoolean("Lock", Lock);
		editor.putBoolean("HintVisible", HintVisible);
		editor.putString("DriverName", DriverName);	
		editor.putString("PlateNo", PlateNo);
		editor.putInt("MyServerPort", MyServerPort);
		editor.putString("MyIMEI", MyIMEI);
		editor.putBoolean("initialFreeState", initialFreeState);

		editor.commit();
	}

	/**
	 * Handles a registration SMS of the form "number~code". When the code equals randno, the
	 * number becomes MyPhoneNumber, registration is saved, the server setup is sent, and the
	 * registration screen is closed if it is open.
	 */
	public static void processSMS(String sender, String str){
		String[] columns2 = str.split("~"); 
		// columns2[0]: phone number, columns2[1]: registration code
		if (columns2.length>=2 && columns2[1].equals(Integer.toString(randno))){
			Registered=true;
			MyPhoneNumber=columns2[0];	
			update_permissions();
			write_Parameters_toPreferences();
			ClientThread.send_initial_setup_to_server();
			try { RegisterActivity.getInstance().finish(); } catch(Exception e){}
		}	 
		// Reset on every call, matched or not, so each generated code is checked against one
		// message at most.
		randno=0;

	}


	/**
	 * Normalises a phone number to digits with a country prefix. Spaces, '-' and '+' are removed.
	 * A leading 00 is dropped unless the string is exactly 15 characters long. Numbers of 10 or 11
	 * characters get the network country's prefix. Returns "" when anything but digits remains.
	 */
	public static String convert_phone_number(String from_Phone){
		String s=from_Phone;
		String s2=s.replace(" ", "");
		s2=s2.replace("-", "");
		s2=s2.replace("+", "");
		if (s2.startsWith("00")){
			if (s2.length()!=15){s2=s2.substring(2);}
		}     

		if (s2.length()>=10 && s2.length()<=11){
			s2=createInternationalPhoneNumber(MyCountryCode,s2);
		}
		String number="";
		if (TextUtils.isDigitsOnly(s2)) {number=s2;}
		return (number);
	}



	/**
	 * Down-sampling factor taken from the image's shorter side: a 2000×1000 image requested at
	 * 500×250 divides height 1000 by 250, giving 4. Images already within the requested size keep
	 * 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,   int reqHeight)   {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

		}

		return inSampleSize; 
	}


	/**
	 * Long toast shown through the application-level BasicContext, so static code needs no
	 * activity reference.
	 */
	static void DisplayToast(String msg) {
		Toast.makeText(BasicContext, msg, Toast.LENGTH_LONG).show();
	}




	@Override
	public void onClick(View v) {

	}




	/**
	 * Rotates wheel about its centre between the two angles; fillAfter keeps the end angle after
	 * the animation.
	 */
	private void animate(final double fromDegrees, final double toDegrees, long durationMillis) {
	        final RotateAnimation rotate = new RotateAnimation((float)fromDegrees, (float)toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
	        rotate.setDuration(durationMillis);
	        rotate.setFillEnabled(true);
	        rotate.setFillAfter(true);

	        wheel.startAnimation(rotate);

	}



	/**
	 * Centre button of pieMenuA; choosing it removes the menu from its LinearLayout parent.
	 */
	public class CloseA implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return "Close";
		}

		@Override
		public String getLabel() {

			return null;
		}

		public int getIcon() {
			return R.drawable.black;
		}

		public void menuActiviated() {
			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA); 
		}

	}

	/**
	 * Plain entry that only closes pieMenuA.
	 */
	public static class menuItemA1 implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenua_1);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenua_1);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA); 
		}

	}


	/**
	 * Asks for a phone number and sends it, with the selected requester, as &&27.
	 */
	public static class menuItemA2 implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenua_2);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenua_2);
		}

		public int getIcon() {
			return 0;
		}

		/**
		 * The dialog is shown and the menu closed right away; the answer is handled later in the
		 * OK listener.
		 */
		public void menuActiviated() {
			AlertDialog.Builder alert1 = new AlertDialog.Builder(I.ProgramAct);
			alert1.setTitle(I.BasicContext.getString(R.string.msg180));  
			alert1.setMessage(I.BasicContext.getString(R.string.msg181));       		         
			final EditText input = new EditText(I.ProgramAct); 
			alert1.setView(input);
			alert1.setPositiveButton("OK",new DialogInterface.OnClickListener() 
			{ 
				public void onClick(DialogInterface dialog, int whichButton)
				{ 
					String value = input.getText().toString();

					// There is no connection, so nothing is sent.
					if (out == null){
						I.DisplayToast(I.BasicContext.getString(R.string.msg149));
					}else if (theLocale.getLanguage().equals("el")){
						// The Greek locale accepts exactly 10 characters starting with 6; other
						// locales accept more than 7 characters not starting with 6.
						if (value.startsWith("6") && value.length()==10){
							out.println("&&27_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_"+value+"_");
							I.DisplayToast(I.BasicContext.getString(R.string.msg182));
						}else{
							I.DisplayToast(I.BasicContext.getString(R.string.msg133));
						}


					}else{
						if ((!value.startsWith("6")) && value.length()>7){
							out.println("&&27_"+MyPhoneNumber+"_"+systemColl.get(selectedID).TelePhoneIMEI+"_"+value+"_");
							I.DisplayToast(I.BasicContext.getString(R.string.msg182));
						}else{
							I.DisplayToast(I.BasicContext.getString(R.string.msg134));
						}
					}	

				}
			});         	


			alert1.setNegativeButton(I.BasicContext.getString(R.string.cancel),new DialogInterface.OnClickListener() 
			{   
				public void onClick(DialogInterface dialog, int whichButton)
				{   
				}


			});  


			alert1.show();

			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA); 
		}

	}




	/**
	 * Submenu holding the five route entries A31 to A35; activating the parent itself does
	 * nothing.
	 */
	public static class menuItemA3 implements RadialMenuEntry{




		private List<RadialMenuEntry> children3 = new ArrayList<RadialMenuEntry>(Arrays.asList(  
				new ChildItemA31(), 
				new ChildItemA32(),
				new ChildItemA33(),
				new ChildItemA34(),
				new ChildItemA35()
				));


		@Override
		public List<RadialMenuEntry> getChildren() {
			return children3;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenua_3);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenua_3);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
		}

	}

	/**
	 * Looks up the address of the selected system; ValuesCol entries 8 and 9 are parsed as its
	 * latitude and longitude.
	 */
	public static class menuItemA4 implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenua_4);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenua_4);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {

			I.getAddress(Double.parseDouble(systemColl.get(selectedID).ValuesCol.get(8)),Double.parseDouble(systemColl.get(selectedID).ValuesCol.get(9)));

			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA); 
		}

	}



	/**
	 * Opens Google Maps navigation to the selected pickup in a new task; if it cannot be launched,
	 * a toast says so.
	 */
	public static class menuItemA5 implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenua_5);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenua_5);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			try{
				Uri gmmIntentUri = Uri.parse("google.navigation:q="+Double.toString(I.selLatitude)+","+Double.toString(I.selLongitude));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mapIntent.setPackage("com.google.android.apps.maps");
				I.BasicContext.startActivity(mapIntent);
			}catch(Exception ex){
				I.DisplayToast("NO GOOGLE MAPS");
				ex.printStackTrace();
			}
			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA); 
		}

	}






	/**
	 * Loads a saved route. Setting loadRoute first keeps road_instructions from replacing the
	 * route with a recalculated one when the car is far from it.
	 */
	public static class ChildItemA31 implements RadialMenuEntry {

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.omenua_9);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.omenua_9);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			loadRoute=true;
			load_route();
			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA);
		}
	}

	/**
	 * Lets the driver delete a saved route.
	 */
	public static class ChildItemA32 implements RadialMenuEntry{
		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.omenua_10);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.omenua_10);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			delete_route();
			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA);
		}
	}

	/**
	 * Routes from the last position to the selected system's coordinates (ValuesCol 8 and 9). With
	 * no selection a toast is shown, and any failure clears the route.
	 */
	public static class ChildItemA33 implements RadialMenuEntry{
		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.omenua_11);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.omenua_11);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			try{
				if (selectedID>=0){
			find_route(MylastPosition.y, MylastPosition.x,Double.parseDouble(systemColl.get(selectedID).ValuesCol.get(8)),Double.parseDouble(systemColl.get(selectedID).ValuesCol.get(9)));
			}else{
				DisplayToast(BasicContext.getString(R.string.msg121));	
			}
			} catch (Exception e) {
			cancel_route();
		}
			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA);
		}
	}

	/**
	 * Drops the active route and confirms with a toast.
	 */
	public static class ChildItemA34 implements RadialMenuEntry{
		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.omenua_12);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.omenua_12);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			cancel_route();
			DisplayToast(I.BasicContext.getString(R.string.msg50));
			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA);
		}
	}

	/**
	 * Saves the active route under a name the driver chooses.
	 */
	public static class ChildItemA35 implements RadialMenuEntry{
		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.omenua_13);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.omenua_13);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			save_route();
			((LinearLayout)pieMenuA.getParent()).removeView(pieMenuA);
		}
	}






	/**
	 * Centre button of pieMenuC; closes that menu.
	 */
	public class CloseC implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return "Close";
		}

		@Override
		public String getLabel() {

			return null;
		}

		public int getIcon() {
			return R.drawable.black;
		}

		public void menuActiviated() {
			((LinearLayout)pieMenuC.getParent()).removeView(pieMenuC); 
		}

	}

	/**
	 * Clears focus to -999 and closes pieMenuC.
	 */
	public static class menuItemC1 implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenuc_1);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenuc_1);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			focusedSystem=-999;
			((LinearLayout)pieMenuC.getParent()).removeView(pieMenuC); 
		}

	}



	/**
	 * Shows the address of the last position in the label.
	 */
	public static class menuItemC2 implements RadialMenuEntry{



		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenuc_2);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenuc_2);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {

			getAddress(MylastPosition.y,MylastPosition.x);   
			((LinearLayout)pieMenuC.getParent()).removeView(pieMenuC); 
		}

	}








	/**
	 * Submenu for the start-state choice, entries C31 and C32; activating it alone does nothing.
	 */
	public static class menuItemC3 implements RadialMenuEntry{




		private List<RadialMenuEntry> children3 = new ArrayList<RadialMenuEntry>(Arrays.asList(
				new ChildItemC31(), 
				new ChildItemC32()
				));


		@Override
		public List<RadialMenuEntry> getChildren() {
			return children3;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenuc_3);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenuc_3);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
		}

	}

	/**
	 * Only closes pieMenuC.
	 */
	public static class menuItemC4 implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenuc_4);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenuc_4);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {

			((LinearLayout)pieMenuC.getParent()).removeView(pieMenuC); 
		}

	}



	/**
	 * Sets focus to -1, shows a toast and closes pieMenuC.
	 */
	public static class menuItemC5 implements RadialMenuEntry{

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.rmenuc_5);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.rmenuc_5);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {

			focusedSystem=-1;
			DisplayToast(I.BasicContext.getString(R.string.msg17));

			((LinearLayout)pieMenuC.getParent()).removeView(pieMenuC); 
		}

	}



	/**
	 * Saves at once that the app starts in free state the next time
	 * read_Parameters_fromPreferences runs.
	 */
	public static class ChildItemC31 implements RadialMenuEntry {

		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.omenua_9);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.omenua_9);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			initialFreeState=true;
			write_Parameters_toPreferences();
			I.DisplayToast(BasicContext.getString(R.string.msg188));
			((LinearLayout)pieMenuC.getParent()).removeView(pieMenuC);
		}
	}

	/**
	 * Saves at once that the next start runs disembarkation_state, leaving the taxi disabled.
	 */
	public static class ChildItemC32 implements RadialMenuEntry{
		@Override
		public List<RadialMenuEntry> getChildren() {
			return null;
		}

		@Override
		public String getName() {
			return I.BasicContext.getString(R.string.omenua_10);
		}

		@Override
		public String getLabel() {
			return I.BasicContext.getString(R.string.omenua_10);
		}

		public int getIcon() {
			return 0;
		}

		public void menuActiviated() {
			initialFreeState=false;
			write_Parameters_toPreferences();
			I.DisplayToast(BasicContext.getString(R.string.msg189)); 

			((LinearLayout)pieMenuC.getParent()).removeView(pieMenuC);
		}
	}



	/**
	 * Bitmap tile source that passes its name, zoom range, tile size and file ending straight to
	 * BitmapTileSourceBase.
	 */
	public class myTileSource extends BitmapTileSourceBase {

		public myTileSource(final String aName, final ResourceProxy.string aResourceId,
				final int aZoomMinLevel, final int aZoomMaxLevel,
				final int aTileSizePixels, final String aImageFilenameEnding) {
			super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
					aImageFilenameEnding);
		}
	}

}
