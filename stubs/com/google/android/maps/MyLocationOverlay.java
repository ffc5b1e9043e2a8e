/*
 * Plain stand-in for MyLocationOverlay of the Google Maps v1 add-on (com.google.android.maps),
 * written for this project. The add-on is not served by any package registry. Once enabled, it
 * asks the LocationManager for fixes from the GPS and network providers; a subclass handles them.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager mLocationManager;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Registers for fixes from each enabled provider, on the calling thread's looper; false when
	 * none is enabled.
	 */
	public synchronized boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
			}
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	/**
	 * Does nothing, so no fix is kept or drawn; the add-on's overlay stores it for getMyLocation
	 * and draws it on the map.
	 */
	public synchronized void onLocationChanged(Location location) {
	}

	// Abstract in LocationListener before API 30.
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
