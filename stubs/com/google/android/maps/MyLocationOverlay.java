/*
 * Plain stand-in for MyLocationOverlay of the Google Maps v1 add-on (com.google.android.maps),
 * written for this project. The add-on is not served by any package registry. It requests no
 * location updates itself; a subclass handles the fixes it is given.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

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
