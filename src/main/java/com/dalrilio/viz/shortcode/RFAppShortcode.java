package com.dalrilio.viz.shortcode;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.AppUserLatLonLocationListener;
import com.dalrilio.viz.util.Utility;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.xpath.XPathExpressionException;

/**
 * Implements shortcodes that fetch values about an application.
 * 
 */
public class RFAppShortcode extends RFShortcode {

    /**
     * Location state is static and shared by every shortcode evaluation. It stays 0 until a
     * location arrives.
     */
    protected static float sLatitude = 0;
    protected static float sLongitude = 0;
    protected static boolean sLocationAvailable = false;
    protected static AppUserLatLonLocationListener sListener = null;
    /**
     * Objects to re-evaluate when the location changes. Because this is a set, adding the same
     * object twice re-runs it only once.
     */
    protected static HashSet<RFObject> mTargets = new HashSet<RFObject>();

    public static void clear() {
        mTargets.clear();
    }

    public static void setLocation(Location location) throws RFShortcodeException {
        // Cache setting
        sLocationAvailable = true;
        if (location != null) {
            sLatitude = (float) location.getLatitude();
            sLongitude = (float) location.getLongitude();

            // Re-run all elements that depend upon lat/lon
            Iterator<RFObject> iter = mTargets.iterator();
            while (iter.hasNext()) {
                RFObject rfObject = iter.next();
                // Evaluates again each target's tag values that read the location, and lays the
                // target out again. An exception stops the loop, leaves later targets unchanged
                // and propagates to the caller.
                try {
                    rfObject.updateShortcode("app", "user-lat", true, rfObject.getObjectList());
                    rfObject.updateShortcode("app", "user-lon", true, rfObject.getObjectList());
                } catch (XPathExpressionException xpex) {
                    throw new RFShortcodeException(xpex.getMessage());
                }
            }
        }
    }

    public static void addTarget(RFObject rfObject) {
        mTargets.add(rfObject);
    }

    public static float getLatitude() {
        return sLatitude;
    }
    public static float getLongitude() {
        return sLongitude;
    }

    /**
     * Fetches a value about the application shown by the view.
     */
    @Override
    public String execute(String source, String arguments, RFObject rfObject, List<RFObject> objectList) throws RFShortcodeException {
        String result = null;
        // Yields an empty string, not null.
        if(source.equals("push-token")) {
        	result  = "";
        } else if (source.equals("service-carrier")) {
            TelephonyManager manager = (TelephonyManager) rfObject.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            result = manager.getNetworkOperatorName();
        } else if (source.equals("user-language")) {
            result = Locale.getDefault().getDisplayLanguage();
        } else if (source.equals("user-timezone-offset")) {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = calendar.getTimeZone();
            
            // The offset now, daylight saving included, is in milliseconds and is converted to
            // minutes; for example, -18000000 ms is -18000 s, giving "-300".
            int offsetFromUtcSeconds = tz.getOffset(calendar.getTimeInMillis()) / 1000;
            result = Integer.toString(offsetFromUtcSeconds / 60);  // Return # of minutes
        } else if (source.equals("app-code")) {
            // Return the code of the application
            result = LoadView.getAppCode();
        } else if (source.equals("app-name")) {
            // Return the name of the application
            RFMLView currentView = LoadView.getCurrentView();
            TagValue appNameTagValue = currentView.mProperties.get("app-name");
            // null when the view has no app-name property.
            result = (appNameTagValue != null) ? appNameTagValue.mValue : null;
        } else if (source.equals("app-key")) {
            // Return the application key
            result = LoadView.getAppKey();
        } else if (source.equals("app-version")) {
        	// Get android application version name
        	Activity activity = rfObject.getActivity();
        	try {
        		PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        		result = pInfo.versionName;
        	}
        	catch (PackageManager.NameNotFoundException e) {
        		// Falls back to a resource string rather than returning null.
        		result = activity.getString(R.string.version_not_found);
        	}
        } else if (source.equals("network-available")) {
            // Determine network availability
            Activity activity = rfObject.getActivity();
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network is reported as null
            boolean available = networkInfo != null && networkInfo.isConnectedOrConnecting();
            result = Utility.toYesNo(available);
        } else if (source.equals("screen-width")) {
        	// Returns the width of the view in virtual app coordinates
            result =  Float.toString(LoadView.getCurrentView().mVirtualDisplayWidth);
        } else if (source.equals("screen-height")) {
        	// Returns the height of the view in virtual app coordinates
            result =  Float.toString(LoadView.getCurrentView().mVirtualDisplayHeight);
        } else if(source.equals("push-token")) {
			throw new RFShortcodeException("Unsupported App shortcode " + source);
        } else if (source.equals("device-id")) {
            result = Settings.Secure.getString(rfObject.getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID); 
        	} else if (source.equals("device-os")) {
            // Return the Android OS version
            result = android.os.Build.VERSION.RELEASE;
        } else if (source.equals("device-format")) {
            // Return either "handheld" or "tablet"
        	result = LoadView.isTablet() ? "tablet" : "handheld";
        	} else if (source.equals("device-type")) {
            result = "android";
        } else if (source.equals("device-model")) {
            // Return the device model
            result = android.os.Build.MODEL;
        } else if (source.equals(RFConstants.MAC_ADDRESS)) {
            Activity activity = rfObject.getActivity();
	        WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = manager.getConnectionInfo();
	        result  = wifiInfo.getMacAddress();
        } else if (source.equals("user-lat")) {
            // null, not "0.0", until setLocation has been called once.
            result =  sLocationAvailable ? Float.toString(sLatitude) : null;
        } else if (source.equals("user-lon")) {
            result =  sLocationAvailable ? Float.toString(sLongitude) : null;
        } else {
            // Returns any custom parameters that were defined for an RFML view
            String value = LoadView.getProperty(source);

            // View properties are consulted only for names not matched above. An unknown name
            // yields "" and an error log, never null.
            if(value != null) {
                result = value;
            } else {
                Log.e("RFShortcode", "AppShortcode code " + source + " not supported" );
                result = "";
            }
        }
        
        return result;
    }

}
