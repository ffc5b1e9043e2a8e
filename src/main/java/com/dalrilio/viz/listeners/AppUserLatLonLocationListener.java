/*
 * Bridges LocationService to the shortcodes: each fix goes to RFAppShortcode.setLocation, and a
 * failure there is logged under this class's tag instead of reaching the service.
 */
package com.dalrilio.viz.listeners;

import android.location.Location;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.services.LocationService;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.util.Utility;

/**
 * Feeds each location fix to the app shortcodes, which keep the user's latitude and longitude and
 * re-evaluate the objects that depend on them.
 */
public class AppUserLatLonLocationListener implements LocationService.CurrentLocationListener
{
	protected final String TAG = "AppUserLatLonLocationListener";

	public void onCurrentLocationChanged(Location location)
	{
		try
		{
			// Runs on the thread delivering the fix, which is the main thread for provider
			// updates.
			RFAppShortcode.setLocation(location);
		}
		catch (RFShortcodeException rfsex)
		{
			// A failing re-evaluation is only logged; the next fix tries again.
			Utility.LogException(TAG, rfsex);
		}
	}
}
