/*
 * Runs the page engine behind the app's activities, loading a markup page, building its widget
 * tree and keeping it laid out across Android lifecycle events. App-wide state is static: the
 * stack of RFMLView pages, display size and scaling, refresh counters, credentials and a
 * background thread. Per-activity state lives on the instance: the root widget and the parsed
 * object list. onCreate turns intent extras into an RFMLView, then loadRFML pushes it and fetches
 * the markup from the text cache, an embedded asset, a web request or an app-code lookup; every
 * path ends in buildRFML, which parses it and then runs the parser on the UI thread. Actions are
 * bracketed by incrementActionRefreshCount and decrementActionRefreshCount, so the tree is laid
 * out once, when the last action finishes.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dalrilio.viz.actions.ActionAndObject;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.handlers.DocumentHandler;
import com.dalrilio.viz.handlers.DownloadAppHandler;
import com.dalrilio.viz.handlers.LocationServiceRunnable;
import com.dalrilio.viz.handlers.XPathHandler;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.listeners.AppUserLatLonLocationListener;
import com.dalrilio.viz.listeners.OnDialogDismissListener;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.services.LocationService;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.util.DOMUtility;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFSoundWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.InputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

public class LoadView {
	protected static String TAG = "LoadView";
	public static String TAG_TIME = "LoadViewTime";

	protected static String sAppKey;
	protected static String sAppCode;
	/**
	 * Stack of loaded pages, with the current page on top. It stays null until init runs, and
	 * initialized() tests that null to decide whether one-time setup is still needed.
	 */
	protected static Stack<RFMLView> sViewStack = null;
	protected static boolean sFullscreen = true;
	protected static boolean sShowStatusBar = false;
	protected static boolean sShowTitle = false;
	/**
	 * True only while RFMLParser.doParse runs in buildRFML. layout() and
	 * decrementActionRefreshCount skip layout while it is set, so a half-built tree is never
	 * measured.
	 */
	protected static boolean sInParseView = false;
	/**
	 * Reentrancy guard for layoutImmediate: a layout request made while a layout is running is
	 * ignored rather than nested.
	 */
	protected static boolean sInLayout = false;
	protected static XPath sXPath = null;
	protected static int WAIT_MSEC = 120000;
	/**
	 * Created once in init and handed out by getWaitObject for callers that need a shared lock or
	 * wait object.
	 */
	protected static Object sMonitor = null;
	/**
	 * Cleared by loadRFML before a new page is fetched; read and written only through the
	 * synchronized accessors.
	 */
	protected static boolean sfPageLoaded = false;
	protected static boolean sfDocumentCached = false;
	protected static String sDocumentCacheName = null;
	protected static boolean sfCacheCleared = false;
	protected static List<RFWidget> sListWidgetRefresh = null;
	/**
	 * Number of actions still running in the current refresh. Layout is deferred until it drops
	 * back to zero.
	 */
	protected static int sActionCount = 0;
	/**
	 * Nesting depth of initRefresh calls. sActionCount is reset only on the outermost call, when
	 * this is zero.
	 */
	protected static int sActionDepth = 0;
	/**
	 * Set by popToRoot and read in onRestart, so that each activity that resumes during the pop
	 * also finishes until the root changes.
	 */
	protected static boolean sfPopToRoot = false;
	protected static LocationService mLocationService = null;
	protected static BackgroundProcessingThread sBackgroundProcessingThread = null;
	protected static int mDisplayWidthPixels = 0;
	protected static int mDisplayHeightPixels = 0;
	protected static int mDisplayWidthInches = 0;
	protected static int mDisplayHeightInches = 0;
	protected static boolean mfTablet = false;
	protected static int mScaling = LoadView.SCALE_STRETCH;
	protected static boolean mfLandscape = false;
	/**
	 * Checked by loadRFML before it uses cached markup for an absolute URL. When false, the page
	 * is downloaded even if a cached copy exists.
	 */
	protected static boolean mfAllowCaching = true;

	public static final int SCALE_NONE = 1;
	public static final int SCALE_STRETCH = 2;
	public static final int SCALE_PRESERVE_ASPECT = 3;

	/**
	 * Limits passed to the bitmap and text cache clearCache calls in onCreate: maximum age of one
	 * week (604,800,000 ms, which fits in an int), a 20 MB ceiling and a 5 MB removal amount.
	 */
	protected static final int CACHE_REMOVE = 5 * 1024 * 1024;
	protected static final int MAX_CACHE = 20 * 1024 * 1024; // 20M
	protected static final int WEEK_MSEC = 7 * 24 * 60 * 60 * 1000;

	protected static final String USERNAME = "developer@company.example";
	protected static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	/**
	 * Credentials stored by setBasicAuth in onCreate and passed to WebService.getConfigXML for
	 * app-code lookups.
	 */
	protected static String sUsername;
	protected static String sPassword;

	/**
	 * Activity classes given to init. startMapActivity launches the map class, and
	 * shouldRestartMapActivity compares the current activity against it.
	 */
	protected static Class mActivityClass;
	protected static Class mMapActivityClass;

	/**
	 * Runs only when initialized() is false. After it creates sViewStack, later onCreate calls
	 * skip it. It also starts the background thread that runHandler posts to, so runHandler must
	 * not be called before this.
	 */
	public static void init(Activity callingActivity, Class activityClass,
			Class mapActivityClass) {
		mActivityClass = activityClass;
		mMapActivityClass = mapActivityClass;
		sViewStack = new Stack<RFMLView>();
		sXPath = XPathFactory.newInstance().newXPath();
		sMonitor = new Object();
		sBackgroundProcessingThread = new BackgroundProcessingThread();
		sBackgroundProcessingThread.start();
		sListWidgetRefresh = new ArrayList<RFWidget>();
	}

	public static Class getActivityClass() {
		return mActivityClass;
	}

	public static Class getMapActivityClass() {
		return mMapActivityClass;
	}

	public static void setAllowCaching(boolean fAllowCaching) {
		mfAllowCaching = fAllowCaching;
	}

	public static boolean getAllowCaching() {
		return mfAllowCaching;
	}

	/**
	 * Computes the usable pixel size, the size in whole inches and the tablet flag, then picks the
	 * virtual device size for that class of device. The status-bar deduction depends on
	 * VIRTUAL_DEVICE_HEIGHT, which this method reassigns, so the height is computed a second time
	 * after the switch.
	 */
	public static void setDisplayDimensions(Activity callingActivity) {
		Display display = ((WindowManager) callingActivity
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();
		mDisplayHeightPixels = display.getHeight();
		// When the status bar is shown, its scaled height is removed. For example, with a status
		// bar of 20 in a virtual height of 480, an 800-pixel display loses 800*20/480 = 33 pixels.
		if (!isFullscreen())
			mDisplayHeightPixels -= (int) ((display.getHeight()
					* RFConstants.STATUS_BAR_HEIGHT / RFConstants.VIRTUAL_DEVICE_HEIGHT));

		mDisplayWidthPixels = display.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		callingActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Inches are truncated to whole numbers, so 480 px at 160 dpi gives 3. The tablet test
		// therefore needs a whole-inch size strictly above the threshold.
		mDisplayWidthInches = (int) (mDisplayWidthPixels / dm.xdpi);
		mDisplayHeightInches = (int) (mDisplayHeightPixels / dm.ydpi);
		mfTablet = mDisplayWidthInches > RFConstants.TABLET_WIDTH || mDisplayHeightInches > RFConstants.TABLET_HEIGHT;
		if (mfTablet) {
			RFConstants.VIRTUAL_DEVICE_HEIGHT = RFConstants.VIRTUAL_DEVICE_HEIGHT_TABLET;
			RFConstants.VIRTUAL_DEVICE_WIDTH = RFConstants.VIRTUAL_DEVICE_WIDTH_TABLET;
		} else {
			RFConstants.VIRTUAL_DEVICE_HEIGHT = RFConstants.VIRTUAL_DEVICE_HEIGHT_HANDHELD;
			RFConstants.VIRTUAL_DEVICE_WIDTH = RFConstants.VIRTUAL_DEVICE_WIDTH_HANDHELD;
		}
		// Recomputed with the virtual height just chosen, so the status-bar deduction matches the
		// tablet or handheld virtual size.
		mDisplayHeightPixels = display.getHeight();
		if (!isFullscreen())
			mDisplayHeightPixels -= (int) ((display.getHeight()
					* RFConstants.STATUS_BAR_HEIGHT / RFConstants.VIRTUAL_DEVICE_HEIGHT));

		// For one device model, a fixed soft-bar height is also taken off the usable height.
		if (Build.MODEL.equals("Kindle Fire"))
			mDisplayHeightPixels -= RFConstants.KINDLE_FIRE_SOFTBAR_HEIGHT;
		mDisplayWidthPixels = display.getWidth();
	}

	public static int getDisplayWidth() {
		return mDisplayWidthPixels;
	}

	public static int getDisplayHeight() {
		return mDisplayHeightPixels;
	}

	public static boolean isTablet() {
		return mfTablet;
	}

	public static int getDisplayWidthInches() {
		return mDisplayWidthInches;
	}

	public static int getDisplayHeightInches() {
		return mDisplayHeightInches;
	}

	public static boolean initialized() {
		return sViewStack != null;
	}

	public static Object getWaitObject() {
		return sMonitor;
	}

	public static synchronized boolean isPageLoaded() {
		return sfPageLoaded;
	}

	public static synchronized void setPageLoaded(boolean fPageLoaded) {
		sfPageLoaded = fPageLoaded;
	}

	/**
	 * Compares the paths of the top two pages. It is false with fewer than two pages, so the first
	 * page is never treated as a reload.
	 */
	public static boolean isSamePage() {
		boolean fSamePage = false;
		if (sViewStack.size() > 1) {
			RFMLView viewCurrent = sViewStack.elementAt(sViewStack.size() - 1);
			RFMLView viewPrevious = sViewStack.elementAt(sViewStack.size() - 2);
			fSamePage = (viewCurrent.mRFMLPath.equals(viewPrevious.mRFMLPath));
		}
		return fSamePage;
	}

	/**
	 * Needs at least two pages on the stack. The new top page reuses the root of the page below
	 * it; loadRFML calls this only after isSamePage returned true.
	 */
	public static void setSamePageRoot() {
		RFMLView viewCurrent = sViewStack.elementAt(sViewStack.size() - 1);
		RFMLView viewPrevious = sViewStack.elementAt(sViewStack.size() - 2);
		viewCurrent.mRFMLRoot = viewPrevious.mRFMLRoot;
	}

	protected List<RFObject> mObjectList;
	protected RFWidget mResultCodeProcessingWidget;

	protected RFWidget mRootWidget;
	protected boolean mWidgetChanged;

	public void setMainWidget(RFWidget widget) {
		mRootWidget = widget;
	}

	public RFWidget getMainWidget() {
		if (mRootWidget == null)
			Log.e(TAG, "The main widget doesn't exist.  This is double plus ungood");
		return mRootWidget;
	}

	public LoadView() {

	}

	/**
	 * Starts a refresh pass. Layout flags are cleared only when no layout is running, so a layout
	 * in progress keeps its flags. mWidgetChanged is reset so that only setTopLevelRefreshWidget
	 * calls made during this pass can trigger a layout later.
	 */
	public static synchronized void initRefresh(Activity callingActivity) {
		RFActivityInterface iface = (RFActivityInterface) callingActivity;
		LoadView loadView = iface.getLoadView();
		if (loadView.getMainWidget() != null) {
			if (!inLayout()) {
				loadView.getMainWidget().setLayoutFlag(false);
				loadView.getMainWidget().clearChildLayoutFlag();
			}
			if (sActionDepth == 0)
				sActionCount = 0;
			sActionDepth++;
			loadView.mWidgetChanged = false;
		}
	}

	/**
	 * Pairs with initRefresh; once depth is back at zero, the next initRefresh resets the action
	 * count.
	 */
	public static synchronized void doneRefresh() {
		sActionDepth--;
	}

	/**
	 * Marks the widget for a resize with the given tag values and flags its activity's LoadView as
	 * changed, so the final decrementActionRefreshCount lays the tree out.
	 */
	public static synchronized void setTopLevelRefreshWidget(
			RFWidget rfWidgetCand, List<TagValue> listTagValue) {
		rfWidgetCand.setLayoutFlagResize(true, listTagValue);
		RFActivityInterface iface = (RFActivityInterface) rfWidgetCand
				.getActivity();
		iface.getLoadView().mWidgetChanged = true;
	}

	public static synchronized int getActionRefreshCount() {
		return sActionCount;
	}

	public static synchronized int incrementActionRefreshCount() {
		return ++sActionCount;
	}

	/**
	 * Layout runs only when the count reaches exactly zero. For example, two actions raise it to
	 * 2; the first decrement leaves 1 and does nothing; the second reaches 0 and lays out,
	 * provided no navigation ran, a root widget exists, no parse is in progress and something
	 * changed. The navigation flag is always cleared at zero.
	 */
	public static synchronized int decrementActionRefreshCount(Activity callingActivity)
			throws Exception {
		if (--sActionCount == 0) {
			RFActivityInterface iface = (RFActivityInterface) callingActivity;
			LoadView loadView = iface.getLoadView();
			if (!RFNavigateAction.executedNavigation()
					&& loadView.getMainWidget() != null && !inParseView()
					&& loadView.mWidgetChanged)
				layoutImmediate(loadView.getMainWidget());
			RFNavigateAction.setExecutedNavigation(false);
		}
		// Unbalanced decrements are only logged; the count stays negative and never reaches zero
		// again until initRefresh resets it.
		if (sActionCount < 0)
			Log.w(TAG, "The action count is negative.");
		return sActionCount;
	}

	public static boolean inParseView() {
		return sInParseView;
	}

	public static void setInParseView(boolean fInParseView) {
		sInParseView = fInParseView;
	}

	public static boolean inLayout() {
		return sInLayout;
	}

	public static void setInLayout(boolean fInLayout) {
		sInLayout = fInLayout;
	}

	public static String getAppKey() {
		return sAppKey;
	}

	public static void setAppKey(String appKey) {
		sAppKey = appKey;
	}

	public static String getAppCode() {
		return sAppCode;
	}

	public static void setAppCode(String appCode) {
		sAppCode = appCode;
	}

	public static XPath getXPath() {
		return sXPath;
	}

	public static boolean isFullscreen() {
		return sFullscreen;
	}

	/**
	 * Stack iteration starts at the bottom, so when several pages define the same property, the
	 * oldest page's value wins. Returns null when no page defines it.
	 */
	public static String getProperty(String property) {
		Iterator<RFMLView> iter = sViewStack.iterator();
		while (iter.hasNext()) {
			RFMLView rfmlView = iter.next();
			TagValue tagValue = rfmlView.mProperties.get(property);
			if (tagValue != null)
				return tagValue.mValue;
		}
		return null;
	}

	/**
	 * Stretch uses the fixed virtual size, none uses the real pixel size, and preserve-aspect
	 * derives a size from both. Any other value leaves the current view unchanged.
	 */
	public static void setScaling(int scaleType) {
		if (scaleType == SCALE_PRESERVE_ASPECT) {
			setPreserveAspectScaling();
		} else if (scaleType == SCALE_STRETCH) {
			getCurrentView().setDimensions(
					RFConstants.VIRTUAL_DEVICE_WIDTH,
					RFConstants.VIRTUAL_DEVICE_HEIGHT,
					SCALE_STRETCH);
		} else if (scaleType == SCALE_NONE) {
			getCurrentView().setDimensions(
					getDisplayWidth(),
					getDisplayHeight(),
					SCALE_NONE);
		}
	}

	/**
	 * Keeps the virtual size on one axis and stretches the other to the device's shape. For
	 * example, an 800x480 display gives a ratio of 1.667; if the virtual size were 320x480 (ratio
	 * 1.5), the device is taller, so the width stays at 320 and the height becomes 320*1.667 =
	 * 533.
	 */
	public static void setPreserveAspectScaling() {
		float heightWidthRatioDevice = ((float) getDisplayHeight() / (float) getDisplayWidth());
		float heightWidthRatioVirtual = (RFConstants.VIRTUAL_DEVICE_HEIGHT / RFConstants.VIRTUAL_DEVICE_WIDTH);
		if (heightWidthRatioDevice > heightWidthRatioVirtual) {
			getCurrentView().setDimensions(
					RFConstants.VIRTUAL_DEVICE_WIDTH,
					RFConstants.VIRTUAL_DEVICE_WIDTH
							* heightWidthRatioDevice, SCALE_PRESERVE_ASPECT);
		} else {
			getCurrentView().setDimensions(
					RFConstants.VIRTUAL_DEVICE_HEIGHT
							/ heightWidthRatioDevice,
					RFConstants.VIRTUAL_DEVICE_HEIGHT, SCALE_PRESERVE_ASPECT);
		}
	}

	/**
	 * Applies one page property by tag. It returns false for tags it does not know and true
	 * otherwise. The status-bar and title tags change the fullscreen window flag and then
	 * recompute the display size and scaling, so both must come after the flag change.
	 */
	public static boolean applyProperty(Activity callingActivity, TagValue tagValue) {
		boolean fAllowPortrait = true;
		boolean fAllowLandscape = true;
		if (tagValue.mTag.equals("show-status-bar")) {
			sShowStatusBar = DOMUtility.getBoolean(tagValue.mValue);
			if (!sShowStatusBar) {
				sFullscreen = true;
				callingActivity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				callingActivity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				sFullscreen = false;
				callingActivity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN, 0);
			}
			// the page's size follows its own setting
			setDisplayDimensions(callingActivity);
			setScaling(getCurrentView().mScaleType);
		} else if (tagValue.mTag.equals("title-bar-visible")) {
			sShowTitle = DOMUtility.getBoolean(tagValue.mValue);
			if (!sShowTitle) {
				sFullscreen = true;
				callingActivity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				callingActivity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				sFullscreen = false;
				callingActivity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN, 0);
			}
			setDisplayDimensions(callingActivity);
			setScaling(getCurrentView().mScaleType);
		} else if (tagValue.mTag.equals("enable-layout-debugging")) {
			boolean layoutDebugging = DOMUtility.getBoolean(tagValue.mValue);
			Config.setLayoutDebugging(layoutDebugging);
		} else if (tagValue.mTag.equals("enable-touch-debugging")) {
			boolean touchDebugging = DOMUtility.getBoolean(tagValue.mValue);
			Config.setTouchDebugging(touchDebugging);
		} else if (tagValue.mTag.equals("eval-javascript-includes")) {
			Config.getJavascriptProcessor().init(tagValue.mValue,
					"RFML", 0);
		} else if (tagValue.mTag.equals("allow-portrait-orientation")) {
			fAllowPortrait = DOMUtility.getBoolean(tagValue.mValue);
		} else if (tagValue.mTag.equals("allow-landscape-orientation")) {
			fAllowLandscape = DOMUtility.getBoolean(tagValue.mValue);
		} else if (tagValue.mTag.equals("scale-type")) {
			if (tagValue.mValue.equals("stretch")) {
				setScaling(SCALE_STRETCH);
			} else if (tagValue.mValue.equals("preserve-aspect")) {
				setScaling(SCALE_PRESERVE_ASPECT);
			} else if (tagValue.mValue.equals("none")) {
				setScaling(SCALE_NONE);
			}
		} else if (tagValue.mTag.equals("enable-location-services")) {
			// Only enabling is handled; a false value leaves an existing location service running.
			boolean fEnable = Utility.getBoolean(tagValue.mValue);
			if (fEnable)
				enableLocationService(callingActivity);
		} else {
			return false;
		}
		// Each call sees only one tag, so an orientation lock happens only when this call's tag
		// set one orientation to false: allow-portrait false locks landscape, allow-landscape
		// false locks portrait. A true value, or any other tag, leaves the orientation alone.
		if (fAllowPortrait && !fAllowLandscape)
			callingActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (!fAllowPortrait && fAllowLandscape)
			callingActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		return true;
	}

	public static synchronized RFMLView pushView(String rfmlURL,
			String rfmlRootPath, String userName, String password,
			int viewIndex) {
		RFMLView rfmlView = new RFMLView(rfmlURL, rfmlRootPath, userName,
				password, viewIndex);
		sViewStack.push(rfmlView);
		return rfmlView;
	}

	public static synchronized RFMLView pushView(RFMLView rfmlView) {
		sViewStack.push(rfmlView);
		return rfmlView;
	}

	/**
	 * Returns the new top page, or null when the stack was empty or becomes empty after the pop.
	 */
	public static synchronized RFMLView popToPreviousView() {
		RFMLView viewPrevious = null;
		if (!sViewStack.empty()) {
			sViewStack.pop();
			if (!sViewStack.empty())
				viewPrevious = sViewStack.peek();
		}
		return viewPrevious;
	}

	public static synchronized int viewStackDepth() {
		return sViewStack == null ? 0 : sViewStack.size();
	}

	public static synchronized String getCurrentViewName() {
		String assetName;
		if (sViewStack.empty()) {
			assetName = null;
		} else {
			RFMLView rfmlView = sViewStack.peek();
			assetName = rfmlView.getAssetName();
		}
		return assetName;
	}

	public static synchronized String getCurrentViewPath() {
		String rootPath;
		if (sViewStack.empty()) {
			rootPath = null;
		} else {
			RFMLView rfmlView = sViewStack.peek();
			rootPath = rfmlView.getRootPath();
		}
		return rootPath;
	}

	public static synchronized RFMLView getCurrentView() {
		if (sViewStack.isEmpty()) {
			return null;
		} else {
			return sViewStack.peek();
		}
	}

	/**
	 * Falls back to the global virtual width when no page is loaded yet.
	 */
	public static float getVirtualDisplayWidth() {
		return !sViewStack.empty() ? getCurrentView().mVirtualDisplayWidth
				: RFConstants.VIRTUAL_DEVICE_WIDTH;
	}

	public static float getVirtualDisplayHeight() {
		return !sViewStack.empty() ? getCurrentView().mVirtualDisplayHeight
				: RFConstants.VIRTUAL_DEVICE_HEIGHT;
	}

	/**
	 * A single page is always the root. Otherwise the top page is a root when it does not share
	 * its root with the page beneath it.
	 */
	public static synchronized boolean isRootView() {
		boolean fRootView = true;
		if (sViewStack.size() != 1) {
			RFMLView viewCurrent = sViewStack.elementAt(sViewStack.size() - 1);
			RFMLView viewPrevious = sViewStack.elementAt(sViewStack.size() - 2);
			fRootView = !viewCurrent.sameRoot(viewPrevious);
		}
		return fRootView;
	}

	/**
	 * Lays out the tree in two passes, timing each: a first pass that computes frames from the
	 * internal layout rect, then applyLayout on the RFLayoutWidget. The widget must be an
	 * RFLayoutWidget because of the cast. Nested calls during a layout return at once.
	 */
	public static void layoutImmediate(RFWidget rfWidget) {
		if (!inLayout()) {
			long beforeTime = System.currentTimeMillis();
			rfWidget.setChildLayoutFlag();

			setInLayout(true);
			// size the main widget from its parent view, oriented to match the device
			View v = rfWidget.getView();
			View vp = (View) v.getParent();
			if (vp != null) {
				int widthActual = vp.getMeasuredWidth()
						- (vp.getPaddingLeft() + vp.getPaddingRight());
				int heightActual = vp.getMeasuredHeight()
						- (vp.getPaddingTop() + vp.getPaddingBottom());
				int width;
				int height;
				// The parent's inner size, minus padding, is swapped when needed to match the
				// recorded orientation. For example, a 480x800 parent in landscape yields width
				// 800 and height 480; in portrait, height is always the larger side.
				if (getLandscape()) {
					if (heightActual > widthActual) {
						height = widthActual;
						width = heightActual;
					} else {
						height = heightActual;
						width = widthActual;
					}
				} else {
					if (widthActual > heightActual) {
						height = widthActual;
						width = heightActual;
					} else {
						height = heightActual;
						width = widthActual;
					}
				}
				CGRect cgRectActual = new CGRect(vp.getPaddingLeft(),
						vp.getPaddingTop(), width, height);
				// Converts the device-pixel rectangle into virtual coordinates before it becomes
				// the root frame, since layout works in virtual units.
				CGRect virtual = cgRectActual.sizeFromDevice();
				rfWidget.setFrame(virtual);
			}

			CGRect rect = CGRect.CGRectIntegral(RFLayoutWidget
					.getInternalLayoutRectForWidget(rfWidget, new CGRect(
							rfWidget.getFrame())));
			rfWidget.layoutWidgetContentsInRect(rect);
			long afterTime = System.currentTimeMillis();
			Log.d(TAG_TIME, "layout time (first pass) = "
					+ (afterTime - beforeTime) + " msec");

			beforeTime = System.currentTimeMillis();
			((RFLayoutWidget) rfWidget).applyLayout();

			rfWidget.setLayoutFlag(false);
			setInLayout(false);
			afterTime = System.currentTimeMillis();
			rfWidget.getView().invalidate();
			Log.d(TAG_TIME, "layout time (second pass) = "
					+ (afterTime - beforeTime) + " msec");
		}
	}

	/**
	 * Posts a full layout to the UI thread, marking the whole tree dirty first so every widget is
	 * laid out again. It does nothing while a parse is running.
	 */
	public void layout(final Activity callingActivity) {
		if (!inParseView()) {
			callingActivity.runOnUiThread(new Runnable() {
				public void run() {
					getMainWidget().setLayoutFlag(true);
					getMainWidget().setChildLayoutFlag();
					layoutImmediate(getMainWidget());
				}
			});
		}
	}

	/**
	 * Clears what the previous page left behind, including app and session shortcodes, pending web
	 * requests and location listeners, before parsing. The parse runs on the calling thread inside
	 * try/finally, so the parse flag is cleared even when parsing throws. The parser is then run
	 * on the UI thread to finish the view.
	 */
	public void buildRFML(final Activity callingActivity, InputSource inputSource,
			RFMLView rfmlView) throws Exception {
		oldScreenStuff(callingActivity);
		RFSessionShortcode.clearSession();
		LocationService ls = getLocationService();
		if (ls != null)
			ls.removeListeners();
		long beforeTime = System.currentTimeMillis();
		RFMLParser rfmlParser;
		setInParseView(true);
		try {

			mObjectList = new ArrayList<RFObject>();
			rfmlParser = new RFMLParser(callingActivity, null, this, mObjectList);
			rfmlParser.doParse(inputSource, rfmlView.mViewIndex);
		} finally {
			setInParseView(false);
		}
		callingActivity.runOnUiThread(rfmlParser);
		long afterTime = System.currentTimeMillis();
		Log.d(TAG_TIME, "createViewAndDataProviders time = "
				+ (afterTime - beforeTime) + " msec");
	}

    /**
     * Wraps a raw stream as UTF-8 input and builds the page from it.
     */
    public void buildRFML(final Activity callingActivity, InputStream in, RFMLView rfmlView) throws Exception {
        InputSource inputSource = new InputSource(in);
        inputSource.setEncoding("UTF-8");
        buildRFML(callingActivity, inputSource, rfmlView);
    }

        /**
         * Prepares for a new screen: clears the in-navigation flag, then reads the orientation
         * before the display size is measured.
         */
        public static void newScreenStuff(Activity callingActivity) {
		RFNavigateAction.setInNavigation(false);
		setOrientation(callingActivity);
		setDisplayDimensions(callingActivity);
	}

	public void oldScreenStuff(Activity callingActivity) {
		RFAppShortcode.clear();
		WebService.clearOutstandingRequests();
	}

	/**
	 * Hides the soft keyboard using the window token of the first view that reports focus, walking
	 * child views depth-first when the current one does not.
	 */
	protected static void hideKeyboard(Activity callingActivity, View v) {
		if (v.hasFocus()) {
			InputMethodManager mgr = (InputMethodManager) callingActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View vChild = vg.getChildAt(i);
				hideKeyboard(callingActivity, vChild);
			}
		}
	}

	/**
	 * Treats the page path as an app code: the config response is filtered by APP_RESULT_XPATH_REF
	 * and the result is passed to DownloadAppHandler for this page.
	 */
	public void getWidgetDocumentFromAppCode(Activity callingActivity,
			RFMLView rfmlView) {
		String appCode = rfmlView.mRFMLPath;
		WebService
				.getConfigXML(
						appCode,
						sUsername,
						sPassword,
						new XPathHandler(
								APP_RESULT_XPATH_REF,
								new DownloadAppHandler(callingActivity, this,
										rfmlView)));
	}

	/**
	 * Requests the markup directly with a DocumentHandler, unlike loadRFML, which wraps it in a
	 * BackgroundHandler.
	 */
	public void getWidgetDocumentFromURL(Activity callingActivity,
			RFMLView rfmlView) throws Exception {
		String rfmlURL = rfmlView.mRFMLPath;
		WebService.makeRequest(rfmlURL, new DocumentHandler(callingActivity,
				this, rfmlView));
	}

	public void getWidgetDocumentFromCache(Activity callingActivity,
			String cachedXMLData, RFMLView rfmlView) throws Exception {
		parseRFMLFromString(callingActivity, cachedXMLData, rfmlView);
	}

	public void parseRFMLFromString(final Activity callingActivity,
			String rfmlString, RFMLView rfmlView) throws Exception {
		StringReader reader = new StringReader(rfmlString);
		InputSource inputSource = new InputSource(reader);
		inputSource.setEncoding("UTF-8");
		buildRFML(callingActivity, inputSource, rfmlView);
	}

	/**
	 * Checks existence by opening the asset. A leading slash is removed because asset paths are
	 * relative. The stream is always closed, and a close failure is only logged.
	 */
	public static boolean assetExists(Context callingContext, String xmlAssetFile) {
		boolean fExists = true;
		AssetManager am = callingContext.getAssets();
		InputStream is = null;
		if (xmlAssetFile.charAt(0) == '/')
			xmlAssetFile = xmlAssetFile.substring(1);
		try {
			is = am.open(xmlAssetFile);
			if (is == null)
				return fExists;
		} catch (Exception ex) {
			fExists = false;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
			}
		}
		return fExists;
	}

	/**
	 * Reads the whole asset into a string. If the page holds a map widget and this is not the map
	 * activity, it hands off to startMapActivity instead of parsing.
	 */
	public void parseRFMLFromEmbeddedAsset(Activity callingActivity,
			RFMLView rfmlView) throws Exception {

		String xmlAssetFile = rfmlView.getAssetName();

		if (xmlAssetFile.charAt(0) == '/')
			xmlAssetFile = xmlAssetFile.substring(1);
		String rootPath = rfmlView.mRFMLPath;
		int viewIndex = rfmlView.mViewIndex;
		AssetManager am = callingActivity.getAssets();
		InputStream is = null;
		try {
			is = am.open(xmlAssetFile);
			String rfmlString = FileUtility.readToString(is);
			// hack for map activity
			if (shouldRestartMapActivity(callingActivity, rfmlString))
				startMapActivity(callingActivity);
			else
				parseRFMLFromString(callingActivity, rfmlString, rfmlView);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
			}
		}
	}

	/**
	 * Holds the list's lock while each object runs its deferred actions, so other threads that
	 * synchronize on the same list wait.
	 */
	public static void executeDeferredActions(List<RFObject> objectList) {
		synchronized (objectList) {
			Iterator<RFObject> iterObject = objectList.iterator();
			while (iterObject.hasNext()) {
				RFObject rfObject = iterObject.next();
				rfObject.executeDeferredActions(objectList);
			}
		}
	}

	/**
	 * Collects the matching actions under the list lock, then runs them after the lock is
	 * released, so actions that touch the list do not run while it is held. A failing action is
	 * logged and skipped. The result counts only the actions whose execute returned true.
	 */
	public static int executeAllActions(List<RFObject> objectList,
			String actionOperation) throws Exception {
		List<ActionAndObject> listActionAndObjects = new ArrayList<ActionAndObject>();
		synchronized (objectList) {
			Iterator<RFObject> iterObject = objectList.iterator();
			while (iterObject.hasNext()) {
				RFObject rfObject = iterObject.next();
				List<RFAction> listActions = rfObject.findMatchingActions(actionOperation);

				// this list is matching actions
				Iterator<RFAction> iterAction = listActions.iterator();
				while (iterAction.hasNext()) {
					RFAction rfAction = iterAction.next();
					listActionAndObjects.add(new ActionAndObject(rfAction,
							rfObject));
				}
			}
		}
		int actionCount = 0;
		Iterator<ActionAndObject> iterActionAndObject = listActionAndObjects
				.iterator();
		while (iterActionAndObject.hasNext()) {
			ActionAndObject actionAndObject = iterActionAndObject.next();
			try {
				if (actionAndObject.action.execute(actionAndObject.object,
						objectList))
					actionCount++;
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
			}
		}
		return actionCount;
	}

	/**
	 * Any failure, including having no current page, yields false, so no menu is shown.
	 */
	public static boolean createMenu(Menu menu) {
		boolean output = false;
		try {
			RFMLView rfmlView = getCurrentView();
			output = rfmlView.mMenu.createMenu(menu);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
			output = false;
		}
		return output;
	}

	/**
	 * Pops the page, frees the root widget's bitmaps and logs the app end when no page is left,
	 * before finishing the activity.
	 */
	public void onBackPressed(Activity callingActivity) {
		popToPreviousView();
		if (mRootWidget != null) {
			mRootWidget.recycleBitmap();
		}
		if (viewStackDepth() == 0) {
			RFLogAction.logRemote(callingActivity, "app.ended");
		}
		mRootWidget = null;
		callingActivity.finish();
	}

	public void onUserLeaveHint(Activity callingActivity) {

	}

	public void onDestroy(Activity callingActivity) {
		Log.d(TAG, "calling onDestroy");
		if (mRootWidget != null) {
			mRootWidget.recycleBitmap();
		}
	}

	/**
	 * The menu item id is used as the view index. The same activity class is relaunched on the
	 * current page's download URL at that index. It always returns false.
	 */
	public static boolean onOptionsItemSelected(Activity callingActivity, MenuItem item) {
		int viewIndex = item.getItemId(); // the menu item id is the view index
		try {

			String realAddress = getDownloadUrl(getCurrentViewName());
			Intent intent = new Intent(callingActivity.getApplicationContext(),
					callingActivity.getClass());
			intent.putExtra("rfml-file", realAddress);
			intent.putExtra("view-index", viewIndex);
			callingActivity.startActivity(intent);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}
		return false;
	}

	public static void onLowMemory(Activity callingActivity) {
	}

	/**
	 * The activity's dialog is removed only if the current page was tracking that id.
	 */
	public static void removeDialog(Activity callingActivity, int id) {
		if (getCurrentView() != null) {
			if (getCurrentView().removeDialogId(id)) {
				callingActivity.removeDialog(id);
			}
		}
	}

	/**
	 * When the id is already tracked, addDialogId returns false. The old dialog is then removed
	 * and the add is tried exactly once more.
	 */
	public static void showDialog(Activity callingActivity, int id) {
		if (getCurrentView() != null) {
			if (getCurrentView().addDialogId(id)) {
				callingActivity.showDialog(id);
			} else {
				removeDialog(callingActivity, id);
				if (getCurrentView().addDialogId(id))
					callingActivity.showDialog(id); // just try once more to
													// handle serious programming
													// error
			}
		}
	}

	/**
	 * The progress dialog is registered with the current page so it can be removed later. The
	 * low-memory alert is shown at once through the builder. Unknown ids give null.
	 */
	public static Dialog onCreateDialog(Activity callingActivity, int id) {
		Dialog dialog = null;
		if (id == RFConstants.DIALOG_PROGRESS) {
			ProgressDialog pDialog = new ProgressDialog(callingActivity);
			dialog = pDialog;
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(callingActivity.getString(R.string.loading));
			pDialog.setOnDismissListener(new OnDialogDismissListener());
			getCurrentView().setDialogID(id, dialog);
		} else if (id == RFConstants.DIALOG_LOW_MEMORY_WARNING) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					callingActivity);
			builder.setMessage(callingActivity.getString(R.string.low_memory_warning));
			dialog = builder.show();
			dialog.setOnDismissListener(new OnDialogDismissListener());
		} else {
			Log.e(TAG, "dialog id " + id + "not found");
		}
		return dialog;
	}

	public void retainValues() {
		if (getMainWidget() != null)
			getMainWidget().retainValue();
	}

	/**
	 * Re-measures the display, scaling and orientation, and keeps the entered values before
	 * refreshing. The refresh runs only if the root widget allows the new orientation, and is
	 * bracketed by the action counter so the final decrement can lay the tree out.
	 */
	public void onConfigurationChanged(Activity callingActivity,
			Configuration newConfig) {
		if (getMainWidget() != null) {
			setDisplayDimensions(callingActivity);
			setScaling(getCurrentView().mScaleType);
			setOrientation(callingActivity);
			retainValues();
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (getMainWidget().allowPortraitOrientation()) {
					try {
						incrementActionRefreshCount();
						getMainWidget().refreshProperties();
						layout(callingActivity);
						// go through the full refresh loop rather than laying out directly
						decrementActionRefreshCount(callingActivity);
					} catch (Exception ex) {
						Utility.LogException(TAG, ex);
					}
				}
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (getMainWidget().allowLandscapeOrientation()) {
					try {
						incrementActionRefreshCount();
						getMainWidget().refreshProperties();
						layout(callingActivity);
						decrementActionRefreshCount(callingActivity);
					} catch (Exception ex) {
						Utility.LogException(TAG, ex);
					}
				}
			}
		}
	}

	/**
	 * Saves only the current page's asset name under "resume".
	 */
	public void onSaveInstanceState(Activity callingActivity, Bundle outState) {
		outState.putString("resume", getCurrentViewName());
	}

	public void onRestoreInstanceState(Activity callingActivity,
			Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState called");
	}

	/**
	 * Results reach only the widget last registered through setActivityResultProcessingWidget;
	 * without one they are just logged.
	 */
	public void onActivityResult(Activity callingActivity, int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult requestCode = " + requestCode
				+ " resultCode = " + resultCode);
		if (mResultCodeProcessingWidget != null)
			mResultCodeProcessingWidget.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the entered values, pauses location updates and releases every sound widget's player
	 * before the activity goes to the background.
	 */
	public void onPause(Activity callingActivity) {
		Log.d(TAG, "calling onPause");
		RFLogAction.logRemote(callingActivity, "app.background");
		retainValues();
		LocationService ls = getLocationService();
		if (ls != null)
			ls.pause();
		releaseMediaPlayers(mObjectList);
	}

	public void onStop(Activity callingActivity) {
	}

	/**
	 * During a pop-to-root, each activity that restarts pops one more page. If the exposed page
	 * shares its root with the one popped, this activity finishes as well and the chain continues.
	 * The chain stops, and the flag is cleared, when the roots differ or only one page is left.
	 */
	public void onRestart(Activity callingActivity) {
		Log.d(TAG, "restart");
		newScreenStuff(callingActivity);
		if (sfPopToRoot) {
			RFMLView viewCurrent = sViewStack.peek();
			if (viewStackDepth() > 1) {
				RFMLView viewPrevious = popToPreviousView();
				if (viewPrevious.sameRoot(viewCurrent)) {
					getMainWidget().recycleBitmap();
					callingActivity.finish();
					return;
				} else
					sfPopToRoot = false;
			} else
				sfPopToRoot = false;
		}
		if (getMainWidget() != null)
			getMainWidget().refreshProperties();
		layout(callingActivity);
		// onPause released the media players
		try {
			resumeMediaPlayers(mObjectList);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}
	}

	public void onResume(Activity callingActivity) {
		Log.d(TAG, "calling onResume");
		RFLogAction.logRemote(callingActivity, "app.foreground");
		LocationService ls = getLocationService();
		if (ls != null)
			ls.resume();
	}

	/**
	 * Installs a default Authenticator for the whole process, so every later HTTP authentication
	 * challenge gets these credentials.
	 */
	public void setPasswordAuthentication(String userName, String password) {
		Authenticator.setDefault(new RFAuthenticator(userName, password));
	}

	/**
	 * The title bar must be removed before any content is set. Screen state is read, then intent
	 * extras choose the page and credentials, one-time setup and cache trimming run, and finally
	 * the page is loaded. Any load failure is logged and shown as a toast instead of being thrown.
	 */
	public void onCreate(Activity callingActivity, Class activityClass,
			Class mapActivityClass, Bundle savedInstanceState, String xmlAppFile,
			String xmlAppPath) {
		callingActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		newScreenStuff(callingActivity);

		String rfmlURL = null;
		String rfmlRootPath = null;
		int viewIndex = 0;

		// if this was invoked from another instance
		// rfmlURL and rfmlRootPath could be either an
		// absolute URL or a local relative file
		Intent intent = callingActivity.getIntent();
		// Defaults used when there is no intent or an auth extra is missing, so both values are
		// never null below.
		String authenticationUserName = "demo";
		String authenticationPassword = "password";
		if (intent != null) {
			rfmlURL = intent.getStringExtra("rfml-file");
			rfmlRootPath = intent.getStringExtra("rfml-root");
			// an absolute rfml-file without a root has its own folder as root
			if (rfmlRootPath == null && rfmlURL != null && Uri.parse(rfmlURL).isAbsolute())
				rfmlRootPath = Utility.getRootPath(rfmlURL);
			// The view index defaults to 0 when the extra is absent.
			viewIndex = intent.getIntExtra("view-index", 0);
			authenticationUserName = intent.getStringExtra("auth-username");
			if (authenticationUserName == null)
				authenticationUserName = "demo"; // default authentication
			authenticationPassword = intent.getStringExtra("auth-password");
			if (authenticationPassword == null)
				authenticationPassword = "password"; // default authentication
		}

		// finish() does not return here. With no rfml-file and pages already on the stack, the
		// code below runs on, but isEmpty() is false, so it only logs instead of loading.
		if (initialized()) {
			if (rfmlURL == null && sViewStack.empty() == false) {
				callingActivity.finish();
			}
		}
		sfCacheCleared = true;

		setPasswordAuthentication(authenticationUserName,
				authenticationPassword);

		if (!initialized()) {
			init(callingActivity, activityClass, mapActivityClass);
			Config.init(callingActivity);
		}

		if (Config.getBitmapCache().getExternal()) {
			// clean bitmap cache here rather than in init because we
			// need the activity context
			Config.getBitmapCache().clearCache(callingActivity, WEEK_MSEC,
					MAX_CACHE, CACHE_REMOVE);
		}

		// The text cache is trimmed on every create, whatever the bitmap cache's storage location.
		Config.getTextCache().clearCache(callingActivity, WEEK_MSEC,
				MAX_CACHE, CACHE_REMOVE);
		RFMLView rfmlView = null;
		try {
			if (authenticationUserName != null) {
				setBasicAuth(authenticationUserName, authenticationPassword);
			}
			// An explicit rfml-file takes priority. Otherwise the app's own start file at index 0
			// is loaded only when no page is on the stack yet.
			if (rfmlURL != null) {
				rfmlView = new RFMLView(rfmlURL, rfmlRootPath,
						authenticationUserName, authenticationPassword,
						viewIndex);
			} else if (isEmpty()) {
				rfmlView = new RFMLView(xmlAppFile, xmlAppPath,
						authenticationUserName, authenticationPassword, 0);
			} else {
				Log.e(TAG, "view not specified in navigation");
			}
			if (rfmlView != null)
				loadRFML(callingActivity, rfmlView);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
			if (rfmlURL != null) {
				Log.e(TAG, "exception parsing file " + rfmlURL + " "
						+ ex.toString());
			} else {
				Log.e(TAG, "exception parsing file " + xmlAppFile + " "
						+ ex.toString());
			}
			Toast toast = Toast.makeText(callingActivity, R.string.parse_failed,
					Toast.LENGTH_SHORT);
			toast.show();
		}
		RFLogAction.logRemote(callingActivity, "app.started");
	}

	/**
	 * Rewrites the top page's path and index in place. The stack must not be empty.
	 */
	public static void replaceAddress(String rfmlPath, int viewIndex) {
		RFMLView rfmlView = sViewStack.peek();
		rfmlView.mRFMLPath = rfmlPath;
		rfmlView.mViewIndex = viewIndex;
	}

	public static boolean isEmpty() {
		return (sViewStack == null || sViewStack.isEmpty());
	}

	/**
	 * Same result as viewStackDepth but without synchronization; 0 before init.
	 */
	public static int stackDepth() {
		return sViewStack == null ? 0 : sViewStack.size();
	}

	public static void setBasicAuth(String userName, String password) {
		sUsername = userName;
		sPassword = password;
	}

	public static String getPassword() {
		return sPassword;
	}

	public static String getUsername() {
		return sUsername;
	}

	/**
	 * Re-parses the page from the text cache. A missing entry is logged, and the null string is
	 * still passed to the parser.
	 */
	public void switchPage(final Activity callingActivity, RFMLView rfmlView)
			throws Exception {
		String cachedXMLData = Config.getTextCache().getXmlText(
				rfmlView.mRFMLPath);
		if (cachedXMLData == null)
			Log.e(TAG, "failed to resolve cache data for " + rfmlView.mRFMLPath
					+ " when switching views");
		parseRFMLFromString(callingActivity, cachedXMLData, rfmlView);
	}

	/**
	 * Forwards the page, root and credential extras unchanged so the map activity loads the same
	 * page.
	 */
	public static void startMapActivity(Activity callingActivity) {
		Intent intent = new Intent(callingActivity.getApplicationContext(),
				getMapActivityClass());
		intent.putExtra("rfml-file", callingActivity.getIntent()
				.getStringExtra("rfml-file"));
		intent.putExtra("rfml-root", callingActivity.getIntent()
				.getStringExtra("rfml-root"));
		intent.putExtra("auth-username", callingActivity.getIntent()
				.getStringExtra("auth-username"));
		intent.putExtra("auth-password", callingActivity.getIntent()
				.getStringExtra("auth-password"));

		// pop the stack so the map starts on top of whatever we're loading
		// next
		// and when we bail out of the map it goes back to where we
		// originally launched
		popToPreviousView();
		callingActivity.startActivity(intent);
		callingActivity.finish();
	}

	/**
	 * The page is pushed before the source is chosen, because isSamePage compares the top two
	 * pages. The sources are tried in order: reuse of the page below, embedded asset, cached or
	 * downloaded absolute URL, and lastly app-code lookup.
	 */
	public void loadRFML(final Activity callingActivity, RFMLView rfmlView)
			throws Exception {
		// this allows us to queue up page loads during initialization
		setPageLoaded(false);

		pushView(rfmlView);
		// if page is already loaded, reparse existing rfml file
		if (isSamePage()) {
			setSamePageRoot();
			switchPage(callingActivity, rfmlView);
		} else if (assetExists(callingActivity, rfmlView.getAssetName())) {
			parseRFMLFromEmbeddedAsset(callingActivity, rfmlView);
		} else if (Uri.parse(rfmlView.mRFMLPath).isAbsolute()) {
			// if absolute path, check the cache, otherwise fire a request
			String cacheReadData = Config.getTextCache().getXmlText(
					rfmlView.mRFMLPath);
			// Cached markup is used only when caching is allowed. Otherwise the download runs
			// through a BackgroundHandler wrapping the DocumentHandler.
			if (cacheReadData != null && getAllowCaching()) {
				if (shouldRestartMapActivity(callingActivity, cacheReadData))
					startMapActivity(callingActivity);
				else
					parseRFMLFromString(callingActivity, cacheReadData, rfmlView);
			} else {

				WebService
						.makeRequest(
								rfmlView.mRFMLPath,
								new BackgroundHandler(
										new DocumentHandler(
												callingActivity,
												this,
												rfmlView)));
			}
		} else {
			// otherwise treat the path as an app code
			getWidgetDocumentFromAppCode(callingActivity, rfmlView);
		}
	}

	/**
	 * Sets the flag that onRestart uses to keep finishing activities until the root changes.
	 */
	public void popToRoot(Activity callingActivity) {
		sfPopToRoot = true;
		popToPreviousView();
		callingActivity.finish();
	}

	public void popToPreviousRFMLView(Activity callingActivity) {
		popToPreviousView();
		callingActivity.finish();
	}

	/**
	 * Rotations of 90 and 270 count as landscape. Any other value leaves the previous setting in
	 * place.
	 */
	public static void setOrientation(Activity callingActivity) {
		Display display = ((WindowManager) callingActivity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = display.getRotation();

		if (orientation == Surface.ROTATION_0) {
			mfLandscape = false;
		} else if (orientation == Surface.ROTATION_90) {
			mfLandscape = true;
		} else if (orientation == Surface.ROTATION_180) {
			mfLandscape = false;
		} else if (orientation == Surface.ROTATION_270) {
			mfLandscape = true;
		}
	}

	public static boolean getLandscape() {
		return mfLandscape;
	}

	/**
	 * The copy lets the message outlive the original, which the framework may recycle once its
	 * dispatch returns. The original handler and the copy travel together as the background
	 * message's obj.
	 */
	public static void runHandler(Handler handler, Message msg) {
		// hand a copy of the message to the background processing thread
		Message msgSend = Message.obtain();
		msgSend.copyFrom(msg);
		HandlerAndMessage hm = new HandlerAndMessage(handler, msgSend);
		Handler handlerBkgnd = sBackgroundProcessingThread.getHandler();
		Message msgProcessing = handlerBkgnd.obtainMessage();
		msgProcessing.obj = hm;
		handlerBkgnd.sendMessage(msgProcessing);
	}

	/**
	 * With no service yet, creation is posted to the UI thread with a first listener. Later calls
	 * only add another listener, so each enabling call adds one.
	 */
	public static void enableLocationService(Activity callingActivity) {
		if (mLocationService == null)
			callingActivity
					.runOnUiThread(new LocationServiceRunnable(callingActivity,
							new AppUserLatLonLocationListener()));
		else
			mLocationService.addCurrentLocationListener(new AppUserLatLonLocationListener());
	}

	public static LocationService getLocationService() {
		return mLocationService;
	}

	public static void setLocationService(LocationService ls) {
		mLocationService = ls;
	}

	/**
	 * Absolute URLs and app codes are returned unchanged. Other paths are joined to the current
	 * page's root, and an empty path gives null.
	 */
	public static String getDownloadUrl(String path) {
		if (!Uri.parse(path).isAbsolute()) {
			if (!Utility.isAppCode(path)) {
				String rootPath = getCurrentViewPath();
				if (path.length() > 0) {
					path = Utility.combinePath(rootPath, path);
				} else {
					Log.e(TAG, "getDownloadUrl path is empty");
					path = null;
				}

			}
		}
		return path;
	}

	/**
	 * Relative paths starting with a slash resolve against the current page's root. Others use the
	 * object's own download prefix. An empty path gives null.
	 */
	public static String getDownloadUrl(RFObject rfObject, String path) {
		if (!Uri.parse(path).isAbsolute()) {
			if (path.length() > 0) {
				if (path.charAt(0) == '/') {
					path = Utility.combinePath(getCurrentViewPath(), path);
				} else {
					String rootPath = rfObject.getDownloadPrefix();
					path = Utility.combinePath(rootPath, path);
				}

			} else {
				Log.e(TAG, "getDownloadUrl path is empty");
				path = null;
			}
		}
		return path;
	}

	/**
	 * A plain substring test, so it matches the name anywhere in the text, not only in a tag.
	 */
	public boolean xmlContainsMapWidget(String rfmlString) {
		return rfmlString.contains("RFMapWidget");
	}

	/**
	 * Releases every sound widget in the list and returns how many there were; a null list gives
	 * 0.
	 */
	public int releaseMediaPlayers(List<RFObject> objectList) {
		int nReturn = 0;
		if (objectList != null) {
			Iterator<RFObject> iter = objectList.iterator();
			while (iter.hasNext()) {
				RFObject rfObject = iter.next();
				if (rfObject instanceof RFSoundWidget) {
					RFSoundWidget rfSoundWidget = (RFSoundWidget) rfObject;
					rfSoundWidget.release();
					nReturn++;
				}
			}
		}
		return nReturn;
	}

	/**
	 * Restarts and replays only the sound widgets flagged to run on load, returning how many were
	 * started. Exceptions from a widget propagate to the caller.
	 */
	public int resumeMediaPlayers(List<RFObject> objectList) throws Exception {
		int nReturn = 0;
		if (objectList != null) {
			Iterator<RFObject> iter = objectList.iterator();
			while (iter.hasNext()) {
				RFObject rfObject = iter.next();
				if (rfObject instanceof RFSoundWidget) {
					RFSoundWidget rfSoundWidget = (RFSoundWidget) rfObject;
					if (rfSoundWidget.executeOnLoad()) {
						rfSoundWidget.restart();
						rfSoundWidget.execute(rfSoundWidget, objectList);
						nReturn++;
					}
				}
			}
		}
		return nReturn;
	}

	public void setActivityResultProcessingWidget(RFWidget rfWidget) {
		mResultCodeProcessingWidget = rfWidget;
	}

	/**
	 * Returns the same stored credentials for every challenge, whatever host or scheme asks.
	 */
	protected class RFAuthenticator extends Authenticator {
		protected String mUsername;
		protected String mPassword;

		public RFAuthenticator(String username, String password) {
			mUsername = username;
			mPassword = password;
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(mUsername,
					mPassword.toCharArray());
		}
	}

	/**
	 * Always false inside the map activity itself, so a page with a map cannot trigger a relaunch
	 * loop. Elsewhere it looks for the opening of a map widget tag.
	 */
	public static boolean shouldRestartMapActivity(Activity callingActivity,
			String str) {
		return callingActivity.getClass() != getMapActivityClass() ? str
				.contains("<RFMapWidget")
				: false;
	}

	public static final String APP_APPKEY_XPATH_REF = "/rfapp/@appkey";

	public static final String APP_ID_XPATH_REF = "/rfapp/@id";

	public static final String APP_URL_XPATH_REF = "/rfapp/@appurl";

	/**
	 * XPath used by getWidgetDocumentFromAppCode to pull the result out of the app-code config
	 * response.
	 */
	public static final String APP_RESULT_XPATH_REF = "/api_result/value/result";

}
