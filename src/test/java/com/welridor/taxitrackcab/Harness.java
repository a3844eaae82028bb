package com.welridor.taxitrackcab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the phone would and reads what it shows. */
final class Harness {

	static final String PHONE = "306912345678";

	private Harness() {
	}

	/** Launches I from its launcher intent; registered as the app itself saves it after an SMS. */
	static I start(boolean registered) {
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		if (registered) {
			app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
					.putBoolean("EULA", true).putBoolean("Registered", true)
					.putString("MyPhoneNumber", PHONE).putString("DriverName", "Nikos")
					.putString("PlateNo", "ABC1234").putString("MyIMEI", "356938035643809").commit();
		}
		// The phone plays the app's sounds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The phone gives the window focus once it shows.
		I activity = Robolectric.buildActivity(I.class, launch).setup().windowFocusChanged(true).get();
		idle();
		return activity;
	}

	/** Starts registered with the server played by the test, answering the app's first lines. */
	static ServerPeer startConnected() throws IOException {
		ServerPeer server = new ServerPeer(2001);
		start(true);
		server.accept(10);
		server.expect("&&15_", 5);
		server.send("&&35_0_");
		await(() -> I.hasPortCommunication, 5);
		return server;
	}

	/** Opens the activity the app started last. */
	static <T extends Activity> T open(Class<T> type) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type.getSimpleName() + ", but " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run for the given time, as real time would. */
	static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, as the app's threads work in real time. */
	static void await(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + seconds + " s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The drawable resource an ImageView shows, whether set as a resource or a decoded bitmap. */
	static int icon(ImageView view) {
		Drawable drawable = view.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			return shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId();
		}
		return shadowOf(drawable).getCreatedFromResId();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A fix from the GPS receiver at the given place, accurate to 10 m. */
	static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle();
	}
}
