/*
 * Finds an OBD Bluetooth adapter, connects to it and turns its replies into rotating gauge
 * needles. A check timer runs initial_search whenever Bluetooth is on and hasCommunication is
 * false. A bonded device whose name starts with OBD, V-LINK or KONNWEI connects at once; otherwise
 * discovery runs, and myReceiver bonds a match and connects once bonding completes.
 * BluetoothService reports through mHandler, which on connect resets the gauges and starts
 * initialization on its own thread. A 4100 reply sets bln_powered and starts StartThreads, whose
 * loop sends one request at a time and waits for mHandler to mark a reply read.
 */
package com.welridor.taxitrackcab;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Set;

public class BlueActivity extends Activity {
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	/**
	 * Codes mHandler matches against msg.what. Only MESSAGE_STATE_CHANGE and MESSAGE_READ do work;
	 * MESSAGE_WRITE is ignored, and MESSAGE_DEVICE_NAME and MESSAGE_TOAST have no case.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static TextView out;
	public static Timer tmrcCheckConnection;
	/**
	 * Last needle angle in degrees for each gauge. It is used as the start of the next
	 * RotateAnimation so the needle turns from where it stopped; initial_settings resets each to
	 * its dial's start angle.
	 */
	public static int prev_other = 0;
	public static int prev_throttle = 0;
	public static int prev_intake = 0;
	public static int prev_load = 0;
	public static int prev_coolant = 0;
	public static int prev_KPH = 0;
	public static int prev_RPM = 0;
	public static int prev_voltage = 0;
	/**
	 * Set by mHandler when a reply starts with 4100 and cleared by initialization. It ends the
	 * 0100 polling loop and gates PID requests in StartThreads, and is volatile because those run
	 * on different threads.
	 */
	public static volatile boolean bln_powered = false;
	public static String rootDir = Environment.getExternalStorageDirectory()
			.getPath();
	/**
	 * True from the moment the check timer starts a search until the link drops, discovery ends
	 * with no device, or back is pressed. While it is true the timer starts no new search, and
	 * clearing it ends both the initialization and polling loops.
	 */
	public static volatile boolean hasCommunication = false;

	public static ImageView imageviewRpm;
	public static ImageView imageviewKph;
	public static ImageView imageviewLoad;
	public static ImageView imageviewOther;
	public static ImageView imageviewThrottle;
	public static ImageView imageviewVoltage;
	public static ImageView imageviewIntake;
	public static ImageView imageviewCoolant;
	public static ImageView imageLed;
	public static CheckBox checkBox1;
	public static EditText editText1;
	/**
	 * Handshake with the polling thread: StartThreads clears it after each request and waits until
	 * mHandler sets it back on the next MESSAGE_READ.
	 */
	public static boolean isGettingData = true;
	public static BluetoothSocket blueSocket = null;
	public static BluetoothService mChatService;

	/**
	 * Static references to the activity and its base context let the static receiver, handler and
	 * helpers start activities, register receivers and build BluetoothService.
	 */
	public static BlueActivity ProgramAct;
	public static Context BasicContext;
	public static BluetoothAdapter bluetoothAdapter;
	public static BluetoothDevice OBDdevice;
	/** The activity myReceiver is registered on, or null. */
	private static Context receiverContext = null;

	/**
	 * Switches to the layout for the new orientation and reruns initUI so the static view fields
	 * point at the new views. Orientations other than landscape or portrait keep the old layout
	 * but still rebind.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.blue_land);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.blue);
		}

		initUI();
	}

	/**
	 * Stopping the timer before clearing hasCommunication keeps it from starting another search,
	 * and the cleared flag ends the initialization and polling loops.
	 */
	@Override
	public void onBackPressed() {
		tmrcCheckConnection.stop();
		hasCommunication = false;
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Stop the searches and the Bluetooth chat services
		tmrcCheckConnection.stop();
		if (mChatService != null)
			mChatService.stop();
		// Unregisters myReceiver only if this instance registered it, since receiverContext is
		// cleared whenever the receiver is removed; unregistering a receiver that is not
		// registered throws.
		if (receiverContext == this) {
			unregisterReceiver(myReceiver);
			receiverContext = null;
		}

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.blue_land);
		} else {
			setContentView(R.layout.blue);
		}

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initUI();

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// bluetooth_init starts its enable request through ProgramAct, so initUI has to run before
		// it.
		bluetooth_init();

		// The Timer is built with 2000 and a check that starts a search only when Bluetooth is on
		// and no search or link is active.
		tmrcCheckConnection = new Timer(2000, new Runnable() {
			public void run() {
				if (bluetoothAdapter.isEnabled() && !hasCommunication) {
						// Setting the flag before searching stops later ticks from starting an
						// overlapping search. It is cleared again when discovery ends without a
						// device or the link is lost.
						hasCommunication = true;
						Log.d("MMMMMMMMMMMMMM", "SEARCH BLUETOOTH");
						initial_search();
				}
			}
		});
		tmrcCheckConnection.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:

			break;
		}
	}

	// Set UI Items
	public void initUI() {
		// Static copies let the static receiver, handler and worker threads reach the current
		// activity and views; this reruns after each layout change.
		BasicContext = getBaseContext();
		ProgramAct = this;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		out = (TextView) findViewById(R.id.textView1);
		out.setMovementMethod(new ScrollingMovementMethod());
		imageviewRpm = (ImageView) findViewById(R.id.imageViewRPM);
		imageviewKph = (ImageView) findViewById(R.id.imageViewKPH);
		imageviewLoad = (ImageView) findViewById(R.id.imageViewLoad);
		imageviewOther = (ImageView) findViewById(R.id.imageViewOther);
		imageviewThrottle = (ImageView) findViewById(R.id.imageViewThrottle);
		imageviewVoltage = (ImageView) findViewById(R.id.imageViewVoltage);
		imageviewIntake = (ImageView) findViewById(R.id.imageViewIntake);
		imageviewCoolant = (ImageView) findViewById(R.id.imageViewCoolant);
		imageLed = (ImageView) findViewById(R.id.imageLed);

		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		editText1 = (EditText) findViewById(R.id.editText1);

		// The button sends whatever is typed as a raw command. sendMessage appends the carriage
		// return and does nothing when not connected or when the text is empty.
		Button getCodesButton = (Button) findViewById(R.id.button2);
		getCodesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(editText1.getText().toString());
			}
		});

	}

	/**
	 * If Bluetooth is off, asks the system to enable it with REQUEST_ENABLE_BT. The check timer
	 * tests isEnabled on each run, so it starts searching once the adapter is on. Otherwise this
	 * only prints the adapter name and address.
	 */
	public static void bluetooth_init() {
		if (!bluetoothAdapter.isEnabled()) {
			System.out.println("Bluetooth is Disabled...");
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			ProgramAct.startActivityForResult(enableBtIntent,
					REQUEST_ENABLE_BT);
		} else if (bluetoothAdapter.isEnabled()) {
			String address = bluetoothAdapter.getAddress();
			String name = bluetoothAdapter.getName();
			System.out.println(name + " : " + address);
		}
	}

	// Creating the Receiver
	private static BroadcastReceiver myReceiver = new BroadcastReceiver() {
		// One receiver handles found devices, bond changes and the end of discovery.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A found device is taken only if its name starts with one of the three adapter
				// prefixes; devices with no name are skipped. createBond only requests pairing,
				// and the connection waits for the bond-state broadcast below.
				if (device.getName() != null
						&& (device.getName().startsWith("OBD")
						|| device.getName().startsWith("V-LINK")
						|| device.getName().startsWith("KONNWEI"))) {
					OBDdevice = device;

					out.append("Unpaired device: " + OBDdevice.getName() + " : "
							+ OBDdevice.getAddress() + "\n");
					boolean bonded = false;
					try {
						// A false return leaves no log line; a reflection failure lands in the
						// catch.
						bonded = createBond(OBDdevice);
						if (bonded) {
							out.append("The bond has been created: \n");
						}
					} catch (Exception e) {
						out.append("The bond has not been created: \n");
						e.printStackTrace();
					}
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				int prevBondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
				int bondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);
				// Only the bonding-to-bonded transition connects, and it uses the device carried
				// by the broadcast.
				if (prevBondState == BluetoothDevice.BOND_BONDED
						&& bondState == BluetoothDevice.BOND_NONE) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				} else if (prevBondState == BluetoothDevice.BOND_BONDING
						&& bondState == BluetoothDevice.BOND_BONDED) {
					 BluetoothDevice device = intent
					 .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					 OBDdevice = device;
					 connectDevice();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// A search that found no module lets the check timer search again.
				if (OBDdevice == null) {
					// One unregisterReceiver call drops both filters the receiver was registered
					// with. Clearing receiverContext keeps onDestroy from unregistering again.
					receiverContext.unregisterReceiver(myReceiver);
					receiverContext = null;
					hasCommunication = false;
				}
			}
		}
	};

	// Searching for OBD device
	private static void initial_search() {
		// Bonded devices are checked first. Each device whose name matches sets OBDdevice and
		// starts a connection, so with several matches the last one stays in OBDdevice.
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
				if (device.getName() != null
						&& (device.getName().startsWith("OBD")
						|| device.getName().startsWith("V-LINK")
						|| device.getName().startsWith("KONNWEI"))) {
					OBDdevice = device;
					connectDevice();
				}
		}
		// Discovery runs only when no bonded match was found and no device is left from an earlier
		// search, since OBDdevice is not reset here. A running discovery is cancelled first so
		// startDiscovery begins a fresh scan.
		if (OBDdevice == null) {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}

			IntentFilter intentFilter1 = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			IntentFilter intentFilter2 = new IntentFilter(
					BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			intentFilter2.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

			// One receiver handles all three actions. A found device is bonded, and the
			// bonding-to-bonded transition triggers connectDevice.
			ProgramAct.registerReceiver(myReceiver, intentFilter1);
			ProgramAct.registerReceiver(myReceiver, intentFilter2);
			// Recorded so the discovery-finished branch and onDestroy know where to unregister.
			receiverContext = ProgramAct;
			bluetoothAdapter.startDiscovery();
		}
	}

	// Creating bond using reflection methods
	public static boolean createBond(BluetoothDevice btDevice) throws Exception {

		// Calls BluetoothDevice.createBond through reflection and returns its boolean. Lookup or
		// invocation failures propagate to the caller, which prints that the bond was not created.
		Class<?> deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
		Method createBondMethod = deviceClass.getMethod("createBond");

		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	// Connect to OBD bluetooth device
	public static void connectDevice() {
		Log.d("MMMMMMMMMMMMMM", "TRYING  to connect");
		// Each call builds a new BluetoothService bound to mHandler, so state changes and replies
		// for this connection come back to the handler.
		mChatService = new BluetoothService(BasicContext, mHandler);
		mChatService.connect(OBDdevice);
	}

	// Send message to OBD module
	static void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService == null || mChatService.getState() != BluetoothService.STATE_CONNECTED) {
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothService to write
			message += "\r";
			// The carriage return ends each command; for example, 010C goes out as the bytes of
			// 010C\r.
			byte[] send = message.getBytes();
			mChatService.write(send);
		}
	}

	// initilaize gauges values
	public static void initial_settings() {
		// Each block uses needle = start_angle + (value - start_indic) * (end_angle - start_angle)
		// / (end_indic - start_indic) in integer arithmetic. Here value is the dial's lowest
		// reading, so the needle lands on start_angle: -90 for RPM and -112 for the others. prev_*
		// takes the same angle so the first live reading animates from rest.
		int start_angle = -90;
		int end_angle = 90;
		int start_indic = 0;
		int end_indic = 8000;
		int point_val = 0;
		int needle_value = start_angle + (point_val - start_indic)
				* (end_angle - start_angle) / (end_indic - start_indic);

		// The pivot is the view's centre in pixels, so the view must already be laid out. The
		// needle turns from 0 over 500 ms, and setFillAfter keeps it at the end angle.
		RotateAnimation RPM_RotateAnimation = new RotateAnimation(0,
				needle_value, imageviewRpm.getWidth() / 2,
				imageviewRpm.getHeight() / 2);
		RPM_RotateAnimation.setInterpolator(new DecelerateInterpolator());
		RPM_RotateAnimation.setDuration(500);
		RPM_RotateAnimation.setFillAfter(true);
		imageviewRpm.startAnimation(RPM_RotateAnimation);
		prev_RPM = needle_value;

		start_angle = -112;
		end_angle = 112;
		start_indic = 0;
		end_indic = 200;
		point_val = 0;
		needle_value = start_angle + (point_val - start_indic)
				* (end_angle - start_angle) / (end_indic - start_indic);

		RotateAnimation KPH_RotateAnimation = new RotateAnimation(0,
				needle_value, imageviewKph.getWidth() / 2,
				imageviewKph.getHeight() / 2);
		KPH_RotateAnimation.setInterpolator(new DecelerateInterpolator());
		KPH_RotateAnimation.setDuration(500);
		KPH_RotateAnimation.setFillAfter(true);
		imageviewKph.startAnimation(KPH_RotateAnimation);
		prev_KPH = needle_value;

		start_angle = -112;
		end_angle = 112;
		start_indic = 0;
		end_indic = 100;
		point_val = 0;
		needle_value = start_angle + (point_val - start_indic)
				* (end_angle - start_angle) / (end_indic - start_indic);

		RotateAnimation Load_RotateAnimation = new RotateAnimation(0,
				needle_value, imageviewLoad.getWidth() / 2,
				imageviewLoad.getHeight() / 2);
		Load_RotateAnimation.setInterpolator(new DecelerateInterpolator());
		Load_RotateAnimation.setDuration(500);
		Load_RotateAnimation.setFillAfter(true);
		imageviewLoad.startAnimation(Load_RotateAnimation);
		prev_load = needle_value;

		start_angle = -112;
		end_angle = 112;
		start_indic = 50;
		end_indic = 250;
		point_val = start_indic;
		needle_value = start_angle + (point_val - start_indic)
				* (end_angle - start_angle) / (end_indic - start_indic);

		RotateAnimation Other_RotateAnimation = new RotateAnimation(0,
				needle_value, imageviewOther.getWidth() / 2,
				imageviewOther.getHeight() / 2);
		Other_RotateAnimation.setInterpolator(new DecelerateInterpolator());
		Other_RotateAnimation.setDuration(500);
		Other_RotateAnimation.setFillAfter(true);
		imageviewOther.startAnimation(Other_RotateAnimation);
		prev_other = needle_value;

		start_angle = -112;
		end_angle = 112;
		start_indic = 0;
		end_indic = 100;
		point_val = 0;
		needle_value = start_angle + (point_val - start_indic)
				* (end_angle - start_angle) / (end_indic - start_indic);

		RotateAnimation Throttle_RotateAnimation = new RotateAnimation(0,
				needle_value, imageviewThrottle.getWidth() / 2,
				imageviewThrottle.getHeight() / 2);
		Throttle_RotateAnimation.setInterpolator(new DecelerateInterpolator());
		Throttle_RotateAnimation.setDuration(500);
		Throttle_RotateAnimation.setFillAfter(true);
		imageviewThrottle.startAnimation(Throttle_RotateAnimation);
		prev_throttle = needle_value;

		start_angle = -112;
		end_angle = 112;
		start_indic = 110;
		end_indic = 160;
		point_val = start_indic;
		needle_value = start_angle + (point_val - start_indic)
				* (end_angle - start_angle) / (end_indic - start_indic);

		RotateAnimation Voltage_RotateAnimation = new RotateAnimation(0,
				needle_value, imageviewVoltage.getWidth() / 2,
				imageviewVoltage.getHeight() / 2);
		Voltage_RotateAnimation.setInterpolator(new DecelerateInterpolator());
		Voltage_RotateAnimation.setDuration(500);
		Voltage_RotateAnimation.setFillAfter(true);
		imageviewVoltage.startAnimation(Voltage_RotateAnimation);
		prev_voltage = needle_value;

		start_angle = -112;
		end_angle = 112;
		start_indic = 30;
		end_indic = 130;
		point_val = start_indic;
		needle_value = start_angle + (point_val - start_indic)
				* (end_angle - start_angle) / (end_indic - start_indic);

		RotateAnimation Intake_RotateAnimation = new RotateAnimation(0,
				needle_value, imageviewIntake.getWidth() / 2,
				imageviewIntake.getHeight() / 2);
		Intake_RotateAnimation.setInterpolator(new DecelerateInterpolator());
		Intake_RotateAnimation.setDuration(500);
		Intake_RotateAnimation.setFillAfter(true);
		imageviewIntake.startAnimation(Intake_RotateAnimation);
		prev_intake = needle_value;

		start_angle = -112;
		end_angle = 112;
		start_indic = 30;
		end_indic = 130;
		point_val = start_indic;
		needle_value = start_angle + (point_val - start_indic)
				* (end_angle - start_angle) / (end_indic - start_indic);

		RotateAnimation Coolant_RotateAnimation = new RotateAnimation(0,
				needle_value, imageviewCoolant.getWidth() / 2,
				imageviewCoolant.getHeight() / 2);
		Coolant_RotateAnimation.setInterpolator(new DecelerateInterpolator());
		Coolant_RotateAnimation.setDuration(500);
		Coolant_RotateAnimation.setFillAfter(true);
		imageviewCoolant.startAnimation(Coolant_RotateAnimation);
		prev_coolant = needle_value;

	}

	// Reset OBD module
	public static void initialization() {

		// Runs on thrInitialization, so the sleeps do not block the UI. ATZ gets 1500 ms before
		// the next command, and each later setup command gets 200 ms.
		try {
			I.editor.putBoolean("OBDset", true);
			I.editor.commit();

			// Clearing bln_powered first makes a reconnect wait for a fresh 4100 reply, which then
			// starts a new polling thread.
			bln_powered = false;
			sendMessage("ATZ");
			Thread.sleep(1500);
			sendMessage("ATE0");
			Thread.sleep(200);
			sendMessage("ATL0");
			Thread.sleep(200);
			sendMessage("ATS0");
			Thread.sleep(200);
			sendMessage("ATH0");
			Thread.sleep(200);
			sendMessage("ATSP0");
			Thread.sleep(200);
			// send message 0100 until response from 41 (power on car), or until the link is gone
			while (!bln_powered && hasCommunication) {
				sendMessage("0100");
				// Example: if the 4100 reply arrives 25 s in, the loop sees it at the check after
				// the 30 s sleep and exits.
				Thread.sleep(10000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	// Reading message from OBD module
	private static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MESSAGE_WRITE:
				break;
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// On connect the gauges return to rest and setup starts on a new thread.
				// hasCommunication stays true while connected, so the timer does not search.
				case BluetoothService.STATE_CONNECTED:
					Log.d("MMMMMMMMMMMMMM", "CONNECTED");
					out.post(new Runnable() {
						public void run() {
							out.append("OBD CONNECTED\n");
						}
					});
					hasCommunication = true;
					Log.d("MMMMMMMMMMMMMM", "RESET GAUGES");
					initial_settings();
					Log.d("MMMMMMMMMMMMMM", "SEND FIRST AT COMMANDS");
					thrInitialization = new Thread(new Runnable()
					{
						public void run()
						{
							BlueActivity.initialization();
						}
					});
					thrInitialization.start();
					break;
				// Both STATE_NONE and the literal state 1 count as disconnected. The message and
				// gauge reset happen only when a link was live, and clearing hasCommunication ends
				// the worker loops and lets the next timer run search again.
				case BluetoothService.STATE_NONE:
				case 1: // not connected
					Log.d("MMMMMMMMMMMMMM", "NOT CONNECTED");
					if (hasCommunication) {
						out.post(new Runnable() {
							public void run() {
								out.append("OBD NOT CONNECTED\n");
							}
						});
						initial_settings();
					}
					hasCommunication = false;
					break;
				}
				break;
			case MESSAGE_READ:
				String readMessage = (String) msg.obj;
				// Example: 41 0C 1A F8\r\r> becomes 410C1AF8\r\r after trimming and removing >,
				// newlines and spaces. The split then yields just 410C1AF8, because trailing empty
				// pieces are dropped; several replies in one read become separate entries.
				readMessage = readMessage.trim().replace(">", "")
						.replace("null", "").replace("\n", "")
						.replace(" ", "");
				String msgs[] = readMessage.split("[\\r]");

				Log.d("MMMMMMMMMMMMMM", "MSG : " + readMessage);
				for (int n = 0; n < msgs.length; n++) {
					if (msgs[n].length() > 0) {
						// The first 4100 reply to the 0100 probe marks the car powered and starts
						// the polling thread once; later 4100 lines are only printed.
						if (msgs[n].startsWith("4100")) {
							out.append(msgs[n] + "\n");
							if (!bln_powered)
							{
								bln_powered = true;
								StartThreads();
							}
						} else if (msgs[n].startsWith("410C")) {
							// The hex after 410C is a quarter-rpm count, mapped onto -90..88
							// degrees for 0..8000 rpm. Example: 410C1AF8 gives 0x1AF8 = 6904, /4 =
							// 1726 rpm, needle = -90 + 1726*178/8000 = -90 + 38 = -52. A payload
							// that does not parse is dropped by the empty catch, and the needle
							// stays put.
							try {
								msgs[n] = msgs[n].replace("410C", "");
								int point_val = Integer.parseInt(msgs[n], 16) / 4;
								int start_angle = -90;
								int end_angle = 88;
								int start_indic = 0;
								int end_indic = 8000;
								int needle_value = start_angle
										+ (point_val - start_indic)
										* (end_angle - start_angle)
										/ (end_indic - start_indic);

								RotateAnimation RPM_RotateAnimation = new RotateAnimation(
										prev_RPM, needle_value,
										imageviewRpm.getWidth() / 2,
										imageviewRpm.getHeight() / 2);
								RPM_RotateAnimation
										.setInterpolator(new DecelerateInterpolator());
								RPM_RotateAnimation.setDuration(500);
								RPM_RotateAnimation.setFillAfter(true);
								imageviewRpm.startAnimation(RPM_RotateAnimation);
								prev_RPM = needle_value;

							} catch (Exception e) {
							}
						}

						else if (msgs[n].startsWith("410D")) {
							// The byte is km/h on a 0..200 dial. Example: 410D3C gives 60, needle
							// = -112 + 60*224/200 = -112 + 67 = -45 degrees.
							try {
								msgs[n] = msgs[n].replace("410D", "");
								int point_val = Integer.parseInt(msgs[n], 16);
								int start_angle = -112;
								int end_angle = 112;
								int start_indic = 0;
								int end_indic = 200;
								int needle_value = start_angle
										+ (point_val - start_indic)
										* (end_angle - start_angle)
										/ (end_indic - start_indic);

								RotateAnimation KPH_RotateAnimation = new RotateAnimation(
										prev_KPH, needle_value,
										imageviewKph.getWidth() / 2,
										imageviewKph.getHeight() / 2);
								KPH_RotateAnimation
										.setInterpolator(new DecelerateInterpolator());
								KPH_RotateAnimation.setDuration(500);
								KPH_RotateAnimation.setFillAfter(true);
								imageviewKph.startAnimation(KPH_RotateAnimation);
								prev_KPH = needle_value;

							} catch (Exception e) {
							}
						}

						else if (msgs[n].startsWith("4104")) {
							// The byte scales from 0..255 to 0..100 percent. Example: 410480 gives
							// 128*100/255 = 50, needle = -112 + 50*224/100 = 0.
							try {
								msgs[n] = msgs[n].replace("4104", "");
								int point_val = Integer.parseInt(msgs[n], 16) * 100 / 255;
								int start_angle = -112;
								int end_angle = 112;
								int start_indic = 0;
								int end_indic = 100;
								int needle_value = start_angle
										+ (point_val - start_indic)
										* (end_angle - start_angle)
										/ (end_indic - start_indic);

								RotateAnimation Load_RotateAnimation = new RotateAnimation(
										prev_load, needle_value,
										imageviewLoad.getWidth() / 2,
										imageviewLoad.getHeight() / 2);
								Load_RotateAnimation
										.setInterpolator(new DecelerateInterpolator());
								Load_RotateAnimation.setDuration(500);
								Load_RotateAnimation.setFillAfter(true);
								imageviewLoad.startAnimation(Load_RotateAnimation);
								prev_load = needle_value;
							} catch (Exception e) {
							}
						} else if (msgs[n].startsWith("41cc")) {
							// The byte minus 40 is mapped onto 50..250. Example: a payload of FA
							// gives 250 - 40 = 210, needle = -112 + 160*224/200 = -112 + 179 = 67.
							try {

								msgs[n] = msgs[n].replace("41cc", "");
								int point_val = Integer.parseInt(msgs[n], 16) - 40;
								int start_angle = -112;
								int end_angle = 112;
								int start_indic = 50;
								int end_indic = 250;
								int needle_value = start_angle
										+ (point_val - start_indic)
										* (end_angle - start_angle)
										/ (end_indic - start_indic);

								RotateAnimation Other_RotateAnimation = new RotateAnimation(
										prev_other, needle_value,
										imageviewOther.getWidth() / 2,
										imageviewOther.getHeight() / 2);
								Other_RotateAnimation
										.setInterpolator(new DecelerateInterpolator());
								Other_RotateAnimation.setDuration(500);
								Other_RotateAnimation.setFillAfter(true);
								imageviewOther.startAnimation(Other_RotateAnimation);
								prev_other = needle_value;
							} catch (Exception e) {
							}

						} else if (msgs[n].startsWith("4111")) {
							// Same 0..255 to percent scaling as the load gauge. Example: 4111FF
							// gives 100, which puts the needle at 112.
							try {

								msgs[n] = msgs[n].replace("4111", "");
								int point_val = Integer.parseInt(msgs[n], 16) * 100 / 255;
								int start_angle = -112;
								int end_angle = 112;
								int start_indic = 0;
								int end_indic = 100;
								int needle_value = start_angle
										+ (point_val - start_indic)
										* (end_angle - start_angle)
										/ (end_indic - start_indic);

								RotateAnimation Throttle_RotateAnimation = new RotateAnimation(
										prev_throttle, needle_value,
										imageviewThrottle.getWidth() / 2,
										imageviewThrottle.getHeight() / 2);
								Throttle_RotateAnimation
										.setInterpolator(new DecelerateInterpolator());
								Throttle_RotateAnimation.setDuration(500);
								Throttle_RotateAnimation.setFillAfter(true);
								imageviewThrottle
										.startAnimation(Throttle_RotateAnimation);
								prev_throttle = needle_value;
							} catch (Exception e) {
							}

						} else if (msgs[n].startsWith("410F")) {
							// The byte minus 40 is mapped onto 30..130. Example: 410F64 gives 100
							// - 40 = 60, needle = -112 + 30*224/100 = -112 + 67 = -45.
							try {

								msgs[n] = msgs[n].replace("410F", "");
								int point_val = Integer.parseInt(msgs[n], 16) - 40;
								int start_angle = -112;
								int end_angle = 112;
								int start_indic = 30;
								int end_indic = 130;
								int needle_value = start_angle
										+ (point_val - start_indic)
										* (end_angle - start_angle)
										/ (end_indic - start_indic);

								RotateAnimation Intake_RotateAnimation = new RotateAnimation(
										prev_intake, needle_value,
										imageviewIntake.getWidth() / 2,
										imageviewIntake.getHeight() / 2);
								Intake_RotateAnimation
										.setInterpolator(new DecelerateInterpolator());
								Intake_RotateAnimation.setDuration(500);
								Intake_RotateAnimation.setFillAfter(true);
								imageviewIntake.startAnimation(Intake_RotateAnimation);
								prev_intake = needle_value;
							} catch (Exception e) {
							}

						} else if (msgs[n].startsWith("4105")) {
							// Same offset and range as the intake gauge. Example: 41055A gives 90
							// - 40 = 50, needle = -112 + 20*224/100 = -112 + 44 = -68.
							try {
								msgs[n] = msgs[n].replace("4105", "");
								int point_val = Integer.parseInt(msgs[n], 16) - 40;
								int start_angle = -112;
								int end_angle = 112;
								int start_indic = 30;
								int end_indic = 130;
								int needle_value = start_angle
										+ (point_val - start_indic)
										* (end_angle - start_angle)
										/ (end_indic - start_indic);

								RotateAnimation Coolant_RotateAnimation = new RotateAnimation(
										prev_coolant, needle_value,
										imageviewCoolant.getWidth() / 2,
										imageviewCoolant.getHeight() / 2);
								Coolant_RotateAnimation
										.setInterpolator(new DecelerateInterpolator());
								Coolant_RotateAnimation.setDuration(500);
								Coolant_RotateAnimation.setFillAfter(true);
								imageviewCoolant.startAnimation(Coolant_RotateAnimation);
								prev_coolant = needle_value;
							} catch (Exception e) {
							}

						} else if (msgs[n].contains(".") && msgs[n].contains("V")) { // ATRV
					
							// A line with a dot and a V is taken as the ATRV voltage reply, in
							// tenths of a volt on a 110..160 dial. Example: 12.6V becomes 12.6,
							// times 10 gives 126, needle = -112 + 16*224/50 = -112 + 71 = -41.
							// Text that fails to parse is dropped.
							msgs[n] = msgs[n].replace("V", "");
							try {
								int point_val = (int) (Double
										.parseDouble(msgs[n]) * 10);
								int start_angle = -112;
								int end_angle = 112;
								int start_indic = 110;
								int end_indic = 160;
								int needle_value = start_angle
										+ (point_val - start_indic)
										* (end_angle - start_angle)
										/ (end_indic - start_indic);

								RotateAnimation Voltage_RotateAnimation = new RotateAnimation(
										prev_voltage, needle_value,
										imageviewVoltage.getWidth() / 2,
										imageviewVoltage.getHeight() / 2);
								Voltage_RotateAnimation
										.setInterpolator(new DecelerateInterpolator());
								Voltage_RotateAnimation.setDuration(500);
								Voltage_RotateAnimation.setFillAfter(true);
								imageviewVoltage
										.startAnimation(Voltage_RotateAnimation);
								prev_voltage = needle_value;

							} catch (Exception e) {
							}
						} else {
							// Anything else, such as replies to commands typed in the box, is
							// printed.
							out.append(msgs[n] + "\n");
						}
					}
				}
				// Releases the polling thread's wait even when the read held no recognised reply.
				isGettingData = true;
				break;
			}
		}
	};

	/**
	 * Handles to the setup and polling threads; each connect or first 4100 reply replaces them
	 * with new threads.
	 */
	public static Thread thrInitialization;
	public static Thread thrSendMessages;
	
	/**
	 * Starts the request loop. It turns the LED green, then, while hasCommunication holds and
	 * checkBox1 is ticked, sends one request per pass and waits for a reply. It turns the LED red
	 * when the link ends.
	 */
	public static void StartThreads()
	{
		thrSendMessages = new Thread(new Runnable() {
			public void run() {
				int cnt=0;
				imageLed.post(new Runnable() {
					public void run() {
						imageLed.setImageResource(R.drawable.led_green);
					}
				});

				while(hasCommunication)
				{
					// The counter picks each request, testing the larger moduli first. Example:
					// cnt 1 and 6 send 010C, 2 sends 0104, 3 and 4 send 0111, 11 sends 010D, 13
					// sends ATRV, 101 sends 0105 and 103 sends 010F. cnt 22 sends 010D because %11
					// is tested before %5.
					if (checkBox1.isChecked()) {
						cnt++;
						// Past 1000000 the counter restarts at 0, and that pass sends nothing but
						// still waits.
						if (cnt > 1000000)
							cnt=0;
						else if (bln_powered)
						{
							if (cnt % 103 == 0)
							{
								sendMessage("010F");
							}
							else if (cnt % 101 == 0)
							{
								sendMessage("0105");
							}
							else if (cnt % 13 == 0)
							{
								sendMessage("ATRV");
							}		
							else if (cnt % 11 == 0)
							{
								sendMessage("010D");
							}		
							else if (cnt % 5 == 2)
							{
								sendMessage("0104");
							}		
							else if (cnt % 5 == 1)
								sendMessage("010C");
							else
								sendMessage("0111");		
						}
						// The wait ends when mHandler sets the flag again, after at most 50 sleeps
						// of 10 ms (about 500 ms), or when the link drops.
						isGettingData = false;
						int dly = 0;
						// wait up to about 500 ms for a reply
						while (hasCommunication && !isGettingData && dly < 50) {
							dly++;
							try {
								Thread.sleep(10);
							} catch (InterruptedException ex) {
							}
						}
					}
				}
				
				// The red LED marks the end of the loop and is posted to the view's thread like
				// the green one.
				imageLed.post(new Runnable() {
					public void run() {
						imageLed.setImageResource(R.drawable.led_red);
					}
				});
				Log.d("MMMMMMMMMMMMMM", "ENDED thread CreateMsgs");
			}
		});
		thrSendMessages.start();		
	}

}
