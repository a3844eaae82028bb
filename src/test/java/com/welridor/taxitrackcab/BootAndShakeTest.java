/*
 * Checks two ways the app is brought up without the user: a boot-completed broadcast and a hard
 * shake of the accelerometer. Both tests first launch registered through Harness.start, then drive
 * the system with a broadcast or sensor events and read back Robolectric's shadows for started
 * intents, toasts, the vibrator and wake locks. Started activities are read from a queue in the
 * order they were started, so each test consumes or drains earlier starts before checking the ones
 * it causes. The shake test builds ShakeWakeupService from the very intent the launch started and
 * ends by checking that destroying it removes its sensor listener.
 */
package com.welridor.taxitrackcab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootAndShakeTest {

	@Test
	public void bootStartsTheAppBehindTheHomeScreen() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched off before launch, and the launch is then expected to show the msg58
		// toast.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Harness.start(true);
		assertEquals(Harness.text(R.string.msg58), Harness.toast());
		// Opening LogoActivity takes the activity the launch started off the queue, and resetting
		// toasts clears the launch toast. After this, the intent read after the broadcast and the
		// final toast check see only what the boot broadcast caused.
		Harness.open(LogoActivity.class);
		ShadowToast.reset();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Running the main looper lets the boot receiver's queued work run before the started
		// intent is read.
		Harness.idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(I.class.getName(), start.getComponent().getClassName());
		// The bit is tested with a mask, so other flags may also be set; Android requires NEW_TASK
		// for an activity started from outside an activity.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(I.auto_started_from_boot);

		Robolectric.buildActivity(I.class, start).setup();
		Harness.idle();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(Harness.toast());
	}

	@Test
	public void shakeWakesThePhoneAndBringsTheAppToFront() {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added to the shadow sensor manager before Harness.start, so it
		// already exists when the service looks for it.
		shadowOf(sensors).addSensor(accelerometer);
		Harness.start(true);
		// Robolectric records the service start but does not run the service, so the test checks
		// the recorded intent and builds the service from it.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ShakeWakeupService.class.getName(), service.getComponent().getClassName());
		assertEquals("RESTART_SERVICE_COMPONENT", service.getAction());
		// create then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
		// id 1.
		ServiceController<ShakeWakeupService> controller = Robolectric.buildService(ShakeWakeupService.class, service).create().startCommand(0, 1);
		// Drains every activity start queued so far, so the checks below see only starts caused by
		// the shake.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		// A reading that is about gravity alone, 9.8 on z, must not count as a shake: no vibration
		// and no activity start.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.3f, 0.2f, 9.8f }).build());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 25f, 14f, 9.8f }).build());
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(5000, shadowOf(vibrator).getMilliseconds());
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		Intent front = shadowOf(app).getNextStartedActivity();
		assertEquals(I.class.getName(), front.getComponent().getClassName());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

		// Destroying the service must unregister the sensor listener that the service object
		// registered.
		controller.destroy();
		assertFalse(shadowOf(sensors).hasListener(controller.get()));
	}
}
