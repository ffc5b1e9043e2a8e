/*
 * Drives the app under Robolectric for tests and the start command, all on the main looper.
 * serve() registers fixed answers on one lazily created local HTTP server shared by the whole run.
 * A Host mirrors the app's activity back stack as a list of controllers: settle() runs the looper,
 * and follow() starts, restores and destroys activities to match what the app asked for. Input
 * helpers send events to the front window and then settle. Queries walk the window's views to find
 * a widget by id through RFWidgetHolder. A Host must be constructed, which clears LoadView's
 * static stack, and started before any query or input.
 */
package com.dalrilio.viz;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarivel.mgd.BrariVel;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFTextInputWidget;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * The host's part under Robolectric, for the start command and the tests: starts BrariVel as a
 * device would, runs the main looper until the page settles, follows the activities that the app
 * starts and finishes, hands on input events, and prints or draws the window.
 */
public class Host {
	/** The running activities, the front one last. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents the app started that no activity of this app takes (browser, dialer, mail). */
	public final List<Intent> outside = new ArrayList<>();

	/**
	 * Created by the first serve() call and never stopped, so every test in the JVM shares it.
	 * HttpServer rejects a second context on the same path, so each served path must be unique
	 * across the run.
	 */
	private static HttpServer sServer;

	/** Serves the body at this path from an HTTP server on 127.0.0.1 and returns its URL. */
	public static synchronized String serve(String path, String contentType, byte[] body) throws Exception {
		// serve() is synchronized, so two callers cannot both create the server or register
		// contexts at the same time.
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sServer.start();
		}
		// Every request that this context matches gets the same 200 answer, with the captured
		// content type and bytes.
		sServer.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// The URL carries the port the server was given when it bound port 0.
		return "http://127.0.0.1:" + sServer.getAddress().getPort() + path;
	}

	public static String serve(String path, String xml) throws Exception {
		return serve(path, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** A fresh start: LoadView keeps its view stack in static fields across activities. */
	public Host() {
		LoadView.sViewStack = null;
	}

	/** Starts BrariVel with the given launch extras (rfml-file, rfml-root, view-index...). */
	public Host start(Intent extras) {
		// The explicit class name makes Robolectric build that activity. The caller's extras are
		// merged into the intent.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.brarivel.mgd", BrariVel.class.getName());
		if (extras != null)
			intent.putExtras(extras);
		return launch(BrariVel.class, intent);
	}

	public static Intent extras(String rfmlFile) {
		return new Intent().putExtra("rfml-file", rfmlFile);
	}

	public Activity activity() {
		// Throws when the stack is empty, which is what happens after the app has finished its
		// last activity.
		return stack.get(stack.size() - 1).get();
	}

	private Host launch(Class<? extends Activity> cls, Intent intent) {
		// The covered activity is paused and stopped as on a device. setup() then creates, starts
		// and resumes the new one before the page settles.
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		return settle();
	}

	/** Runs the main looper, with its clock following real time, until the page stays the same a while. */
	public Host settle() {
		// Waits at most 20 s of wall time.
		return settle(20000);
	}

	public Host settle(long maxMs) {
		// Each round runs 25 ms of looper time and then sleeps 25 ms, so timers and network
		// replies move forward at about real speed.
		long end = System.currentTimeMillis() + maxMs;
		String last = null;
		long stableSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			follow();
			// The app has finished every activity, so there is nothing left to watch.
			if (stack.isEmpty())
				break;
			String now = tree();
			if (!now.equals(last)) {
				last = now;
				stableSince = System.currentTimeMillis();
			}
			else if (System.currentTimeMillis() - stableSince > (now.contains("#") ? 600 : 3000))
				break;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				break;
			}
		}
		return this;
	}

	/** Starts the activities that the app asked for and drops the ones it finished. */
	private void follow() {
		// Walking down from the top keeps the remaining indices valid while finished activities
		// below the front are removed.
		for (int i = stack.size() - 2; i >= 0; i--)
			if (stack.get(i).get().isFinishing())
				stack.remove(i).destroy();
		Activity front = activity();
		// Only one started intent is handled per call. Any others, and a front that is also
		// finishing, are handled on the next settle round.
		Intent next = shadowOf(front).getNextStartedActivity();
		if (next != null) {
			Class<? extends Activity> cls = null;
			if (next.getComponent() != null) {
				try {
					cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					cls = null;
				}
			}
			// An intent with no component, or one naming a class that is not on the classpath, is
			// recorded in outside and not run.
			if (cls == null)
				outside.add(next);
			else
				launch(cls, next);
			return;
		}
		if (front.isFinishing()) {
			// The activity below the finished front goes through restart, start and resume, as on
			// a device.
			stack.remove(stack.size() - 1).pause().stop().destroy();
			if (!stack.isEmpty())
				stack.get(stack.size() - 1).restart().start().resume();
		}
	}

	public Host tap(int x, int y) {
		View root = activity().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Both events share one down time and fall 50 ms apart in event time. The coordinates are
		// window-relative and go straight to the decor view.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		return settle();
	}

	/** Taps the middle of the view of the widget with this id. */
	public Host tap(String widgetId) {
		int[] at = new int[2];
		View v = view(widgetId);
		v.getLocationInWindow(at);
		// The widget must be on the front page, because view() returns null otherwise.
		return tap(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
	}

	public Host back() {
		// onBackPressed is called directly, with no key event.
		activity().onBackPressed();
		return settle();
	}

	public Host menu(int itemId) {
		activity().onOptionsItemSelected(new RoboMenuItem(itemId));
		return settle();
	}

	/** Types text into the focused field, or the first text input there is. */
	public Host type(String text) {
		// The fallback takes the first EditText in depth-first order. append() keeps whatever text
		// is already there.
		View focus = activity().getWindow().getDecorView().findFocus();
		if (!(focus instanceof EditText))
			focus = find(activity().getWindow().getDecorView(), EditText.class);
		((EditText) focus).append(text);
		return settle();
	}

	/**
	 * Pre-order depth-first search that returns the first view of the class, or null.
	 */
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The view of the widget with this id on the front page, or null. */
	public View view(String widgetId) {
		return view(activity().getWindow().getDecorView(), widgetId);
	}

	private static View view(View v, String widgetId) {
		// A holder whose widget id differs is still searched into, so nested widgets are found.
		// The first match in pre-order wins.
		if (v instanceof RFWidgetHolder && ((RFWidgetHolder) v).getWidget() != null
				&& widgetId.equals(((RFWidgetHolder) v).getWidget().getId()))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = view(((ViewGroup) v).getChildAt(i), widgetId);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The text that the widget with this id shows, or null. */
	public String text(String widgetId) {
		View v = view(widgetId);
		return v == null ? null : text(v);
	}

	static String text(View v) {
		// A widget's own getText is preferred over a plain TextView's text. Views that are neither
		// give null.
		RFWidget widget = v instanceof RFWidgetHolder ? ((RFWidgetHolder) v).getWidget() : null;
		if (widget instanceof RFTextWidget)
			return ((RFTextWidget) widget).getText();
		if (widget instanceof RFTextInputWidget)
			return ((RFTextInputWidget) widget).getText();
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		return null;
	}

	/** One line a view: its class, #widget id, frame in pixels and text. */
	public String tree() {
		StringBuilder sb = new StringBuilder();
		// With no activity left the tree is empty, so settle still compares a stable value.
		if (!stack.isEmpty())
			tree(activity().getWindow().getDecorView(), 0, sb);
		return sb.toString();
	}

	private static void tree(View v, int depth, StringBuilder sb) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Each line has two spaces per depth, the class's simple name, " #id" for widgets, " [x,y
		// wxh]" and then " hidden" and the quoted text when they apply. For example, depth 2 gives
		// the line: '    TextView #title [0,0 300x40] "Bird news"'. Text is written as is, so a
		// line break in it spans two lines.
		sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
		RFWidget widget = v instanceof RFWidgetHolder ? ((RFWidgetHolder) v).getWidget() : null;
		if (widget != null)
			sb.append(" #").append(widget.getId());
		sb.append(" [").append(at[0]).append(',').append(at[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
		if (v.getVisibility() != View.VISIBLE)
			sb.append(" hidden");
		String text = text(v);
		if (text != null && text.length() > 0)
			sb.append(" \"").append(text).append('"');
		sb.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tree(((ViewGroup) v).getChildAt(i), depth + 1, sb);
	}

	/** Draws the window into a PNG file. */
	public void png(File file) throws Exception {
		View root = activity().getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so a view that is not laid out still
		// gets a 1×1 bitmap. PNG is lossless, so the quality of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The app server that the code calls (the app-code lookup and the remote log): the system
	 * property app-server, host:port of the stand-in (stubs/com/dalrilio/appserver), so that no run
	 * reaches the maker's hosts. The pom sets it to localhost:8443.
	 */
	static {
		// Runs once, when the class loads and before any Host exists. When the property is unset,
		// the authorities keep their values.
		String appServer = System.getProperty("app-server");
		if (appServer != null) {
			com.dalrilio.viz.network.WebService.DALRILIO_API_AUTHORITY = appServer;
			com.dalrilio.viz.network.WebService.DALRILIO_LOG_AUTHORITY = appServer;
		}
	}

	/** The view tree of the dialog showing over the front page (e.g. an alert), or "" when none shows. */
	public String dialogTree() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		StringBuilder sb = new StringBuilder();
		// The latest dialog may already be dismissed, so it counts only while it is showing.
		if (dialog != null && dialog.isShowing())
			tree(dialog.getWindow().getDecorView(), 0, sb);
		return sb.toString();
	}

	/**
	 * The host's media player plays any source it is given as a ten-second clip, ready at once
	 * (Robolectric's player knows only the sources it is told about; ShadowMediaPlayer.addMediaInfo
	 * still sets one source apart).
	 */
	{
		// This instance initializer runs on every construction. The provider gives each source a
		// 10000 ms duration and a preparation delay of 0.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/**
	 * Drags a finger from one point to the other in ten moves over ms milliseconds; a short time
	 * flings. A fling reposts its next step at once, so the tasks then run one at a time, a 16 ms
	 * frame apart, until none is due, as a device's frames would run them.
	 */
	public Host drag(int x1, int y1, int x2, int y2, long ms) {
		View root = activity().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Move i falls at ms·i/10 after the down, at the point i/10 of the way along. For example,
		// drag(0,100,0,500,200) moves every 20 ms, from y 140 to y 500.
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 10, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10f, y1 + (y2 - y1) * i / 10f, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0));
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The cap of 1000 tasks stops a fling that keeps reposting itself from running forever.
		for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
			looper.runOneTask();
			org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
		return settle();
	}

	/** Picks the item at this index in the list of the dialog on top (a selector's choices). */
	public Host choose(int index) {
		// Acts on the most recent alert dialog, which must exist.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		return settle();
	}

	/**
	 * Sets a location fix as the device's GPS would (the start command's location:LAT,LON): the
	 * provider's last known location, and an update to the listeners that asked for one.
	 */
	public Host location(double latitude, double longitude) {
		android.location.LocationManager manager = (android.location.LocationManager) activity()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The time and elapsed-realtime fields are set to now, so the fix reads as current.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(fix);
		return settle();
	}
}
