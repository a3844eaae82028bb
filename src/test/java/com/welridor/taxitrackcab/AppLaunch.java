/*
 * Drives the app with Robolectric, advancing the main looper by 100 ms and sleeping 100 ms on each
 * pass, so posted tasks and background threads both make progress. Each pass builds at most one
 * newly started activity of the app's own package and makes it the top. It prints only the toasts
 * and AlertDialogs not printed before, and falls back to I.ProgramAct when the top activity
 * finishes.
 */
package com.welridor.taxitrackcab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on its host: grants the manifest's permissions as an install would, stands in
 * the phone's SMS store and media player, launches the launcher activity, runs the main looper
 * in real time for -Dseconds (30) while it opens the activities the app starts, prints each
 * toast and dialog, and writes target/screen.png (the top activity) and target/main.png (I).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Grants every permission the manifest requests, so permission checks pass as they would
		// after an install.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// The phone's SMS store and its media player.
		SmsInbox.install();
		// Every media source reports a 2000 ms duration and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity top = Robolectric.buildActivity(I.class, launch).setup().windowFocusChanged(true).get();
		System.out.println("started " + top.getClass().getSimpleName());

		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "30"));
		int toasts = 0;
		int dialogs = 0;
		while (System.currentTimeMillis() < end) {
			// idleFor runs the looper tasks due within the next 100 ms of fake time; the sleep
			// gives other threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);

			// One started intent is taken per pass; intents for other packages, such as system
			// screens, are dropped.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				Class<? extends Activity> activity = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				top = Robolectric.buildActivity(activity, next).setup().get();
				System.out.println("started " + activity.getSimpleName());
			}
			List<Toast> shown = shadowOf(app).getShownToasts();
			for (; toasts < shown.size(); toasts++) {
				// The toast's text is read from the shadow's field by reflection.
				System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
			}
			List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
			for (; dialogs < shownDialogs.size(); dialogs++) {
				Dialog dialog = shownDialogs.get(dialogs);
				if (dialog instanceof AlertDialog) {
					System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
				}
			}
			if (top.isFinishing()) {
				System.out.println("finished " + top.getClass().getSimpleName());
				// When the top activity closes, the main activity stands in as the screen to
				// capture.
				top = I.ProgramAct;
			}
		}

		writePng(top, "target/screen.png");
		writePng(I.ProgramAct, "target/main.png");
		System.out.println("screen: target/screen.png (" + top.getClass().getSimpleName() + "), target/main.png");
	}

	private static void writePng(Activity activity, String file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		// Needs a laid-out decor view, since a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw real pixels.
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
