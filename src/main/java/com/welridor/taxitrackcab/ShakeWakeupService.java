/*
 * Registers for accelerometer readings when created, if the device has one, and unregisters when
 * destroyed; onBind gives no binder. Each reading whose total acceleration exceeds the threshold
 * calls I.returnfromsleep, so one long shake may call it several times.
 */
package com.welridor.taxitrackcab;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

/**
 * Listens to the accelerometer while it runs; a shake wakes the phone and brings I to the
 * front.
 */
public class ShakeWakeupService extends Service implements SensorEventListener {

	/** Acceleration, in multiples of gravity, that counts as a shake. */
	private static final float SHAKE_THRESHOLD = 2.5f;

	private SensorManager sensorManager;

	@Override
	public void onCreate() {
		super.onCreate();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Length of the acceleration vector in g: at rest it is about 1, and a reading of 0, 0,
		// 29.4 m/s² gives about 3, above the 2.5 threshold.
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (gForce > SHAKE_THRESHOLD) {
			I.returnfromsleep();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
