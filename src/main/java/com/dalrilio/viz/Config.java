/*
 * Static holder for process-wide objects: text and bitmap caches, a JavaScript processor, an XML
 * DocumentBuilderFactory, the registered sound widget and two debug flags. init must run before
 * the getters or newDocumentBuilder, because the cache and factory fields are null until then.
 * Calling init again replaces them all and sets the player field to null without calling release
 * on it.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.dalrilio.viz.cache.BitmapCache;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.shortcode.RFJavascript;
import com.dalrilio.viz.widgets.RFSoundWidget;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/*
 * This class will hold any and all configuration state
 */
public class Config {
	final protected static String TAG = "Config";
	
	static protected DocumentBuilderFactory mDBF; 
	static protected TextCache mTextCache = null;
	static protected BitmapCache mBitmapCache = null;
	static protected RFJavascript mJavascript = null;
	
	// Lots of classes need access to the player
	public static RFSoundWidget mMediaPlayer = null;
	
	// A single place to put global debugging options
	static protected boolean sEnableLayoutDebugging = false; 			// When true the layout class will draw boxes around itself
	static protected boolean sEnableTouchDebugging = false; 			// When true the touch class will print out info about the touch
	
	public static void init(Activity activity) {
		mTextCache = new TextCache(activity);
		mBitmapCache = new BitmapCache(activity);
		mMediaPlayer = null;
		new Config();
		mJavascript  = new RFJavascript();
		// The factory is non-namespace-aware and non-validating, and newDocumentBuilder makes a
		// fresh builder from it on each call.
		mDBF         = DocumentBuilderFactory.newInstance();
		mDBF.setNamespaceAware(false);
		mDBF.setValidating(false);
		WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
	}
	
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return(mDBF.newDocumentBuilder());
	}
	
	public static void registerMediaPlayer(RFSoundWidget player) {
		mMediaPlayer = player;
	}
	
	/**
	 * Releases the registered player before clearing the field; with none registered, only the
	 * null assignment happens.
	 */
	public static void releaseMediaPlayer() {
		if(mMediaPlayer!= null)  {
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
	}
	
	public static RFJavascript getJavascriptProcessor() {
		return(mJavascript);
	}
	
	public static TextCache getTextCache() {
		return(mTextCache);
	}
	
	public static BitmapCache getBitmapCache() {
		return(mBitmapCache);
	}
	
	public static boolean isWebPage(final String URL) {
		final boolean IS_EXTERNAL_LINK = (URL.startsWith("http") && !URL.endsWith("xml"));
		return(IS_EXTERNAL_LINK);
	}
	
	public static void setLayoutDebugging(boolean enableDebugging) {
		sEnableLayoutDebugging = enableDebugging;
	}
	
	public static boolean getLayoutDebugging() {
		return(sEnableLayoutDebugging);
	}
	
	public static void setTouchDebugging(boolean enableDebugging) {
		sEnableTouchDebugging = enableDebugging;
	}
	
	public static boolean getTouchDebugging() {
		return(sEnableTouchDebugging);
	}
}
