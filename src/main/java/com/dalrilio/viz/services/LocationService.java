/*
 * Subscribes one ProviderListener to the GPS and network providers on the activity's main Looper,
 * and fans each fix out through locationChanged. That method records the fix as mCurrentLocation
 * and calls every CurrentLocationListener. start begins updates and primes listeners with the
 * newest last known fix; pause and resume then stop and renew the updates. A listener added after
 * a fix exists gets it at once, on the adding thread.
 */
package com.dalrilio.viz.services;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps the platform location services for the app. Fixes from the GPS and network providers are
 * delivered on the activity's main thread and passed to every registered CurrentLocationListener.
 * Without the location permissions no fix arrives; the SecurityException is only logged.
 */
public class LocationService
{
	protected static String TAG = "LocationService";

	/**
	 * Minimum time and distance between updates requested from each provider.
	 */
	protected static final long MIN_TIME_MSEC = 30 * 1000;
	protected static final float MIN_DISTANCE_METERS = 10;

	/**
	 * Providers asked for updates, where the device has them: one that is disabled now starts
	 * delivering once the user enables it.
	 */
	protected static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	/**
	 * Receives every location fix, in order, on the main thread.
	 */
	public static abstract interface CurrentLocationListener
	{
		public abstract void onCurrentLocationChanged(Location location);
	}

	protected Activity mActivity;
	protected LocationManager mLocationManager;
	/**
	 * removeListeners runs wherever a view is built, which may be the background processing
	 * thread, while fixes are delivered on the main thread, so the list is copied on write.
	 */
	protected List<CurrentLocationListener> mListeners = new CopyOnWriteArrayList<CurrentLocationListener>();
	/**
	 * One listener object serves all providers, so removeUpdates in pause detaches every provider
	 * in one call.
	 */
	protected LocationListener mLocationListener = new ProviderListener();
	/**
	 * The newest fix so far, or null before the first one.
	 */
	protected volatile Location mCurrentLocation = null;

	public LocationService(Activity activity)
	{
		mActivity = activity;
		mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Requests updates, then delivers the newest last known fix of the providers, if there is one.
	 * Listeners added afterwards receive that fix when they are added.
	 */
	public void start()
	{
		requestUpdates();

		Location lastLocation = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = mLocationManager.getLastKnownLocation(provider);
				// Keeps the newest fix by getTime: a GPS fix at 1000 and a network fix at 1500
				// yield the network one. On equal times the GPS fix stays, since only a strictly
				// newer time replaces it.
				if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
					lastLocation = location;
			} catch (SecurityException | IllegalArgumentException ex) {
				// An absent provider or a denied permission skips only that provider; the other is
				// still read.
				Log.e(TAG, "no last location from " + provider + ": " + ex.getMessage());
			}
		}
		// locationChanged runs on the caller's thread here, not the main Looper, so this first fix
		// reaches listeners on whatever thread called start.
		if (lastLocation != null)
			locationChanged(lastLocation);
	}

	/**
	 * Requests updates again after pause(). Requesting again while updates run only renews the
	 * request.
	 */
	public void resume()
	{
		requestUpdates();
	}

	/**
	 * Stops the updates; the listeners stay registered.
	 */
	public void pause()
	{
		mLocationManager.removeUpdates(mLocationListener);
	}

	/**
	 * Drops every registered listener; the updates keep running.
	 */
	public void removeListeners()
	{
		mListeners.clear();
	}

	/**
	 * A listener added once a fix is known receives that fix at once, so it need not wait for the
	 * next update.
	 */
	public void addCurrentLocationListener(CurrentLocationListener listener)
	{
		mListeners.add(listener);
		// Read once into a local so the null check and the delivery see the same fix, even if the
		// main thread stores a newer one in between.
		Location location = mCurrentLocation;
		if (location != null)
			listener.onCurrentLocationChanged(location);
	}

	protected void requestUpdates()
	{
		for (String provider : PROVIDERS) {
			try {
				// Passing the main Looper makes the platform deliver fixes on the UI thread,
				// whichever thread made the request.
				mLocationManager.requestLocationUpdates(provider, MIN_TIME_MSEC, MIN_DISTANCE_METERS,
						mLocationListener, mActivity.getMainLooper());
			} catch (SecurityException | IllegalArgumentException ex) {
				Log.e(TAG, "no updates from " + provider + ": " + ex.getMessage());
			}
		}
	}

	protected void locationChanged(Location location)
	{
		// Stored before the loop, so a listener added during delivery gets this fix from
		// addCurrentLocationListener, while the list's iteration snapshot keeps this loop from
		// calling it a second time.
		mCurrentLocation = location;
		for (CurrentLocationListener listener : mListeners)
			listener.onCurrentLocationChanged(location);
	}

	/**
	 * Passes each fix from the providers on to the listeners.
	 */
	protected class ProviderListener implements LocationListener
	{
		public void onLocationChanged(Location location)
		{
			locationChanged(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onProviderDisabled(String provider)
		{
		}
	}
}
