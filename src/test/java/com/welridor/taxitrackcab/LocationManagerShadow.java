package com.welridor.taxitrackcab;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric refuses GpsStatus listeners above API 30 whatever the target; a phone lets an
 * app that targets 22, as this one does, add them.
 */
@Implements(LocationManager.class)
public class LocationManagerShadow extends ShadowLocationManager {

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}
}
