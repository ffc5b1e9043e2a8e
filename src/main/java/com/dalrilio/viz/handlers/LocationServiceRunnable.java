/*
 * Replaces the location service held by LoadView with a new one for the activity, starts and
 * resumes it, and then registers the listener for current-location updates.
 */
package com.dalrilio.viz.handlers;

import android.app.Activity;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.services.LocationService;

public class LocationServiceRunnable implements Runnable {
  protected Activity mActivity;
  protected LocationService.CurrentLocationListener mListener;
  
  public
  LocationServiceRunnable (Activity activity, LocationService.CurrentLocationListener listener) {
    mActivity = activity;
    mListener = listener;
  }

  @Override
  public void
  run () {
    LoadView.setLocationService(new LocationService(mActivity));
    LoadView.getLocationService().start();
    LoadView.getLocationService().resume();
    LoadView.getLocationService().addCurrentLocationListener(mListener);
  }
}
