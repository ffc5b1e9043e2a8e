/*
 * Records named events, writing them to the Android log and optionally queueing them for upload in
 * batches. Each queued LogInfo captures the current time and the location reported by
 * RFAppShortcode. When the static queue reaches LOG_QUEUE_LENGTH entries, logRemote builds one XML
 * document from device details and all queued entries, posts it through WebService.logXML with the
 * credentials held by LoadView, and then clears the queue. The queue and the first-send flag are
 * static, so every instance and both logRemote overloads feed the same batch.
 */
package com.dalrilio.viz.actions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This is the class of RFAction responsible for logging events to the console
 * and, in batches, to a remote server.
 */
public class RFLogAction extends RFAction {
	
	/**
	 * Batch size: logRemote sends when the queue size equals this value, so with 10 the tenth
	 * queued event triggers the upload of all ten.
	 */
	protected static int LOG_QUEUE_LENGTH = 10;
	/**
	 * Shared by all instances and created by the first constructor call, so the static logRemote
	 * overload that takes an action needs a constructor to have run first.
	 */
	protected static List<LogInfo> sLogQueue = null;
	/**
	 * Stays true until a send returns without throwing. From then on, false is passed as firstTime
	 * to every later sendLogToServer call.
	 */
	protected static boolean sFirst = true;
	
	/**
	 * Each LogInfo is an inner instance, so it formats its timestamp with the formatter of the
	 * action that created it.
	 */
	protected SimpleDateFormat mSDF;
	
	public RFLogAction(String onOperation, String condition) 
		throws RFActionException
	{
		super(onOperation, condition);
		
		if (sLogQueue == null)
		{
			sLogQueue = new ArrayList<LogInfo>(LOG_QUEUE_LENGTH);
		}
		
		// Locale.US keeps the digits and separators fixed whatever the device locale. The trailing
		// Z writes a numeric offset such as +0100.
		mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
	}
	
	/**
	 * Creates a throwaway action with a null operation and condition so that the shared queue
	 * exists. Any exception, including one from the upload, is logged rather than passed to the
	 * caller.
	 */
	public static void logRemote(Activity activity, String eventName)
	{
		try {
			RFLogAction logAction = new RFLogAction(null, null);
			logRemote(logAction, activity, eventName);
		}
		catch (Exception ex)
		{
			Utility.LogException("RFAction", ex);
		}
	}
	
	public static void logRemote(RFLogAction logAction, Activity activity, String eventName)
		throws PackageManager.NameNotFoundException
	{
		// Inner-class creation binds the entry to logAction, whose mSDF is later used by toXML.
		LogInfo logInfo = logAction.new LogInfo(eventName);
		sLogQueue.add(logInfo);
		
		// send the queued events once the queue is full
		if (sLogQueue.size() == LOG_QUEUE_LENGTH)
		{
			// a batch that cannot be built or sent is dropped, so the next one starts empty
			try {
				sendLogToServer(activity, sFirst);
				sFirst = false;
			} finally {
				sLogQueue.clear();
			}
		}
	}

	@Override
	public boolean execute(RFObject rfObject, List<RFObject> callList)
			 throws RFActionException, RFShortcodeException, Exception
	{
    	if (!super.execute(rfObject, callList))
    		return false;

		// Defaults are save-remotely NO and write-to-console YES. Utility.getBoolean turns each
		// string into the flag.
		boolean fLogRemotely = Utility.getBoolean(getProperties().getStringProperty("save-remotely", "NO"));
		String eventName = getProperties().getStringProperty("event-name", "");

		String writeToConsole = getProperties().getStringProperty("write-to-console", "YES");
		if (Utility.getBoolean(writeToConsole))
		{
			Log.i("RFAction", eventName);
		}
		
		if (fLogRemotely)
		{
			// This only queues the event, and nothing is sent until the batch fills.
			logRemote(this, rfObject.getActivity(), eventName);
		}
		
		return true;
	}
	
	public static void sendLogToServer(Activity activity, boolean firstTime)
		throws PackageManager.NameNotFoundException
	{
		String logString = createLogXMLString(activity, firstTime);
		
		WebService.logXML(LoadView.getAppCode(), LoadView.getUsername(), 
						  LoadView.getPassword(), logString);
	}
	
	/**
	 * Reads the shared queue, so it must run before the queue is cleared. Throws
	 * NameNotFoundException if the app's own package info cannot be found.
	 */
	public static String createLogXMLString(Activity activity, boolean firstTime)
		throws PackageManager.NameNotFoundException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<LogActions>\n");
		
		PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		String version = pInfo.versionName;
		
		TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE); 
		String wifiConnected = "NO";
		// wificonnected is YES only when the Wi-Fi network info reports connected, and NO
		// otherwise.
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
		{
			wifiConnected = "YES";
		}
		sb.append("\t<applicationcode>" + LoadView.getAppCode() + "</applicationcode>\n");
		sb.append("\t<applicationversion>" + version + "</applicationversion>\n");
		sb.append("\t<deviceid>" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) + "</deviceid>\n");
		sb.append("\t<model>" + Build.MODEL + "</model>\n");
		sb.append("\t<osversion>" + Build.VERSION.RELEASE + "</osversion>\n");
		sb.append("\t<networktype>" + getNetworkType(telephonyManager.getNetworkType()) + "</networktype>\n");
		sb.append("\t<wificonnected>" + wifiConnected + "</wificonnected>\n");
		sb.append("\t<language>" + Locale.getDefault().getDisplayLanguage() + "</language>\n");
		sb.append("\t<tablet>" + (LoadView.isTablet() ? "YES" : "NO") + "</tablet>\n");
		
		sb.append("\t<actions>\n");
		// Entries are written in the order they were queued.
		Iterator<LogInfo> iter = sLogQueue.iterator();
		while (iter.hasNext())
		{
			LogInfo logInfo = iter.next();
			sb.append(logInfo.toXML());
		}
		sb.append("\t</actions>\n");
		
		sb.append("</LogActions>\n");
		
		return sb.toString();
	}
	
    /**
     * Maps TelephonyManager network constants to short labels. Any constant not listed, such as
     * LTE, falls to the default and yields "unknown".
     */
    public static String getNetworkType(int networkType) 
    {
    	String s;
    	
		switch (networkType)
    	{
    	case TelephonyManager.NETWORK_TYPE_1xRTT:
    		s = "1xRTT";
    		break;
    	case TelephonyManager.NETWORK_TYPE_CDMA:
    		s = "cdma";
    		break;
    	case TelephonyManager.NETWORK_TYPE_EDGE:
    		s = "edge";
    		break;
    	case TelephonyManager.NETWORK_TYPE_EVDO_0:
    		s = "evdo0";
    		break;
    	case TelephonyManager.NETWORK_TYPE_EVDO_A:
    		s = "evdoA";
    		break;
    	case TelephonyManager.NETWORK_TYPE_GPRS:
    		s = "gprs";
    		break;
    	case TelephonyManager.NETWORK_TYPE_HSDPA:
    		s = "hsdpa";
    		break;
    	case TelephonyManager.NETWORK_TYPE_HSPA:
    		s = "hspa";
    		break;
    	case TelephonyManager.NETWORK_TYPE_HSUPA:
    		s = "hsupa";
    		break;
    	case TelephonyManager.NETWORK_TYPE_IDEN:
    		s = "iden";
    		break;
    	case TelephonyManager.NETWORK_TYPE_UMTS:
    		s = "utms";
    		break;
    	case TelephonyManager.NETWORK_TYPE_UNKNOWN:
    		s = "unknown";
    		break;
    		
    	default:
    		s = "unknown";
    		break; 
    	}
    	
    	return s;
    }

    public String getName()
    {
    	return "log";
    }
    
    /**
     * Location is read when the event is created, so it reflects the position at the event, not at
     * upload time.
     */
    protected class LogInfo
    {
    	public String mEventName;
    	public Date mDate;
    	public float mLatitude;
    	public float mLongitude;
    	
    	public LogInfo(String eventName)
    	{
    		mEventName = eventName;
    		mDate = new Date();
    		mLatitude = RFAppShortcode.getLatitude();
    		mLongitude = RFAppShortcode.getLongitude();
    	}
    	
    	public String toXML()
    	{
    		StringBuffer sb = new StringBuffer();
    		sb.append("\t\t<action>\n");
    		sb.append("\t\t\t<datetime>");
    		sb.append(mSDF.format(mDate).trim());
    		sb.append("</datetime>\n");

    		sb.append("\t\t\t<event>");
    		// htmlEncode escapes characters such as &, < and > so that an event name cannot break
    		// the XML structure.
    		sb.append(TextUtils.htmlEncode(mEventName.trim()));
    		sb.append("</event>\n");
    		sb.append("\t\t\t<latitude>");
    		// Float.toString renders, for example, 45.5f as "45.5".
    		sb.append(Float.toString(mLatitude));
    		sb.append("</latitude>\n");
    		sb.append("\t\t\t<longitude>");
    		sb.append(Float.toString(mLongitude));
    		sb.append("</longitude>\n");
    		sb.append("\t\t</action>\n");
    		
    		return sb.toString();
    	}
    }
}
