/*
 * Builds small RFML pages as strings, serves each through Host.serve, starts it in a Host and
 * checks the widgets the page declares: Html web views, Timer actions, Sound and Movie players,
 * User widgets that pull in other files, and the Email composer. The static helpers assemble the
 * XML fragments. object and label reach into the loaded view's object list to read a widget's
 * state. Each test serves its page, starts the host, then drives time with settle or await and
 * taps buttons by id, so widgets are looked up only after the page is built. Media playback runs
 * against Robolectric's ShadowMediaPlayer, with durations registered through addMediaInfo.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.widgets.RFSoundWidget;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFWidget;

/** Html, Timer, Sound, Movie, User widget and Email, started from RFML in BrariVel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaWidgetTest {

	/** The app's remote log and app-code lookups go to this machine, where nothing answers. */
	@Before
	public void localServices() {
		// Both authorities are static, so the assignment lasts for every later test in the same
		// run; setting them before each test keeps results from depending on test order.
		WebService.DALRILIO_API_AUTHORITY = "127.0.0.1:9";
		WebService.DALRILIO_LOG_AUTHORITY = "127.0.0.1:9";
	}

	/** Runs the page until done holds (the network queue looks for work once a second). */
	static void await(Host host, BooleanSupplier done) {
		// The loop ends as soon as done holds, or after 100 rounds, and never fails by itself, so
		// the caller's next assertion reports a condition that never came true. done is checked
		// before the first settle, so a condition that already holds costs no waiting.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			host.settle(100);
	}

	/**
	 * Wraps the given widget XML in a one-view document whose root VerticalLayout, with id page,
	 * is 100% wide and high; tests look that layout up by id to compare sizes against it.
	 */
	static String page(String widgets) {
		return "<rfapp><view><widgets><VerticalLayout id=\"page\"><property name=\"width\">100%</property>"
				+ "<property name=\"height\">100%</property><widgets>" + widgets + "</widgets></VerticalLayout></widgets></view></rfapp>";
	}

	static String text(String id, String text) {
		// The text is inserted as it stands, so it may hold shortcodes such as [session:built]
		// that the page resolves when it is built.
		return "<Text id=\"" + id + "\"><property name=\"text\">" + text + "</property></Text>";
	}

	/** An action that sets the text of the Text widget with this id. */
	static String setText(String on, String id, String text) {
		// on names the event that triggers the modify action, and the result belongs inside a
		// widget's actions element; the text is inserted unchanged, so callers pass plain words or
		// shortcodes.
		return "<modify on=\"" + on + "\"><property name=\"widget-id\">" + id + "</property><values><property name=\"text\">" + text
				+ "</property></values></modify>";
	}

	static String button(String id, String target, String function) {
		// The button is labelled with its own id, and a touch calls function on the widget target;
		// for example button("stop", "tick", "stop") gives a button labelled stop that calls stop
		// on the timer tick.
		return "<Button id=\"" + id + "\"><property name=\"text\">" + id + "</property><actions><function on=\"touch\"><property name=\"widget-id\">"
				+ target + "</property><property name=\"function-name\">" + function + "</property></function></actions></Button>";
	}

	static RFObject object(Host host, String id) {
		// Searches the object list of the LoadView that the current activity returns through
		// RFActivityInterface, so it finds only widgets of the page in front; the cast fails if
		// the activity does not implement that interface.
		return RFObject.findObjectById(((RFActivityInterface) host.activity()).getLoadView().mObjectList, id);
	}

	static String label(Host host, String id) {
		// Casts the found object to RFTextWidget, so it suits only Text widgets, and reads the
		// text after shortcodes and modify actions have applied.
		return ((RFTextWidget) object(host, id)).getText();
	}

	@Test
	public void htmlLoadsItsContentAndItsUrl() throws Exception {
		// The snippet's content contains a percent sign and a hash on purpose, to show that they
		// pass into the web view unchanged; the site's url points where nothing answers, so the
		// load is finished by hand below.
		String url = Host.serve("/media/html.xml", page(text("state", "none")
				+ "<Html id=\"snippet\"><property name=\"height\">100</property><property name=\"html-content\"><![CDATA[<h1>Help: 100% #1</h1>]]></property></Html>"
				+ "<Html id=\"site\"><property name=\"height\">100</property><property name=\"url\">http://127.0.0.1:9/help.html</property>"
				+ "<property name=\"open-links-externally\">YES</property><actions>" + setText("load-finished", "state", "loaded") + "</actions></Html>"));
		Host host = new Host().start(Host.extras(url));
		ShadowWebView snippet = shadowOf((WebView) host.view("snippet"));
		// Content without its own wrapper is wrapped before loadDataWithBaseURL; the expected
		// string closes html before body, exactly as the widget writes it.
		assertEquals("<html><body><h1>Help: 100% #1</h1></html></body>", snippet.getLastLoadDataWithBaseURL().data);
		ShadowWebView site = shadowOf((WebView) host.view("site"));
		assertEquals("http://127.0.0.1:9/help.html", site.getLastLoadedUrl());
		// The shadow web view never finishes a load by itself, so the test calls the client's
		// onPageFinished directly; settle then lets the load-finished action run before the label
		// is read.
		site.getWebViewClient().onPageFinished((WebView) host.view("site"), "http://127.0.0.1:9/help.html");
		host.settle();
		assertEquals("loaded", label(host, "state"));
		// a link that no app takes is left to the page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities(true) makes Robolectric resolve intents against installed activities, so
		// the nosuch scheme has no handler. The finally block turns the check off even when the
		// assertion fails, since with it on an unresolved startActivity throws.
		try {
			assertFalse(site.getWebViewClient().shouldOverrideUrlLoading((WebView) host.view("site"), "nosuch:help"));
		} finally {
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void htmlContentThatIsAlreadyWrappedIsLoadedAsItIs() throws Exception {
		// Content that already carries the html and body wrapper is passed on unchanged, so no
		// second wrapper is added.
		String url = Host.serve("/media/wrapped.xml", page("<Html id=\"snippet\"><property name=\"html-content\">"
				+ "<![CDATA[<html><body><p>Hi</p></html></body>]]></property></Html>"));
		Host host = new Host().start(Host.extras(url));
		assertEquals("<html><body><p>Hi</p></html></body>", shadowOf((WebView) host.view("snippet")).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void timerRunsItsActionsAfterItsInterval() throws Exception {
		// The timer has no repeat property, so it fires once after 0.5 seconds; the assertion
		// follows start directly, so starting the host must already run past that interval.
		String url = Host.serve("/media/timer.xml", page(text("state", "waiting")
				+ "<Timer id=\"once\"><property name=\"interval-in-seconds\">0.5</property><actions>" + setText("timer-fired", "state", "fired")
				+ "</actions></Timer>"));
		Host host = new Host().start(Host.extras(url));
		assertEquals("fired", label(host, "state"));
	}

	@Test
	public void repeatingTimerFiresUntilStopped() throws Exception {
		// The 0.2 second timer shows an alert dialog on every tick, so the count of shown dialogs
		// counts ticks; one second gives about five, and the test asks for at least three to allow
		// for scheduling.
		String url = Host.serve("/media/repeat.xml", page(button("stop", "tick", "stop")
				+ "<Timer id=\"tick\"><property name=\"interval-in-seconds\">0.2</property><property name=\"repeat\">YES</property>"
				+ "<actions><alert on=\"timer-fired\"><property name=\"title\">tick</property></alert></actions></Timer>"));
		Host host = new Host().start(Host.extras(url));
		host.settle(1000);
		host.tap("stop");
		// The count is taken after stop, and another second of settling must add no dialog, which
		// shows that stop ends the repeat.
		int fired = ShadowDialog.getShownDialogs().size();
		assertTrue("fired " + fired, fired >= 3);
		host.settle(1000);
		assertEquals(fired, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void timerStartedWhileScheduledFiresOnlyOnce() throws Exception {
		// go first enables the disabled timer and then calls start, so start runs while enabling
		// may already have scheduled it; each firing appends x to the session value fired.
		String url = Host.serve("/media/restart.xml", page("<Button id=\"go\"><property name=\"text\">go</property><actions>"
				+ "<modify on=\"touch\"><property name=\"widget-id\">once</property><values><property name=\"enabled\">YES</property></values></modify>"
				+ "<function on=\"touch\"><property name=\"widget-id\">once</property><property name=\"function-name\">start</property></function></actions></Button>"
				+ "<Timer id=\"once\"><property name=\"interval-in-seconds\">0.2</property><property name=\"enabled\">NO</property><actions>"
				+ "<set on=\"timer-fired\"><values><property name=\"fired\">[session:fired]x</property></values></set></actions></Timer>"));
		Host host = new Host().start(Host.extras(url));
		host.tap("go");
		host.settle(1000);
		// A single x means exactly one firing; two schedules running side by side would leave xx.
		assertEquals("x", RFSessionShortcode.getSessionValue("fired"));
	}

	/** Ticks that come from the timer's thread while the page's own actions still run are not lost, nor is the page. */
	@Test
	public void timerTicksDuringTheBuildRunAfterIt() throws Exception {
		// On load the timer raises busy on itself, and busy's action evaluates a JavaScript loop
		// of a million steps before setting built, so the page's own actions run long enough for
		// 0.1 second ticks to arrive meanwhile.
		String url = Host.serve("/media/slowbuild.xml", page(button("stop", "tick", "stop") + text("built", "[session:built]")
				+ "<Timer id=\"tick\"><property name=\"interval-in-seconds\">0.1</property><property name=\"repeat\">YES</property><actions>"
				+ "<set on=\"timer-fired\"><values><property name=\"ticks\">[session:ticks]x</property></values></set>"
				+ "<set on=\"busy\"><values><property name=\"built\">[eval:js(\"for (var i = 0; i &lt; 1000000; i++); 'built'\")]</property></values></set>"
				+ "<function on=\"load\"><property name=\"widget-id\">tick</property><property name=\"function-name\">raise-event</property>"
				+ "<values><property name=\"event-name\">busy</property></values></function></actions></Timer>"));
		Host host = new Host().start(Host.extras(url));
		// Stopping the timer first keeps further ticks from changing the session value while it is
		// read.
		host.tap("stop");
		// No toast means nothing was reported while ticks and the build overlapped; built shows
		// the busy action finished, and ticks starting with x shows at least one tick ran.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("built", label(host, "built"));
		assertTrue(RFSessionShortcode.getSessionValue("ticks").startsWith("x"));
	}

	@Test
	public void timerWithANegativeIntervalOrDisabledNeverFires() throws Exception {
		// Both timers must stay silent: one has a negative interval, the other is disabled; one
		// second of settling is five times the 0.2 second interval, enough for the disabled one to
		// fire if it would.
		String url = Host.serve("/media/badtimer.xml", page(text("state", "waiting")
				+ "<Timer id=\"negative\"><property name=\"interval-in-seconds\">-1</property><actions>" + setText("timer-fired", "state", "negative")
				+ "</actions></Timer><Timer id=\"off\"><property name=\"interval-in-seconds\">0.2</property><property name=\"enabled\">NO</property>"
				+ "<actions>" + setText("timer-fired", "state", "off") + "</actions></Timer>"));
		Host host = new Host().start(Host.extras(url));
		host.settle(1000);
		assertEquals("waiting", label(host, "state"));
	}

	@Test
	public void soundPlaysAnHttpSourceAndAnswersItsFunctions() throws Exception {
		// The 64 zero bytes are never decoded; the shadow player plays from the MediaInfo
		// registered for the source, here 60000 ms long with no preparation delay.
		String sound = Host.serve("/media/chime.mp3", "audio/mpeg", new byte[64]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new MediaInfo(60000, 0));
		String url = Host.serve("/media/sound.xml", page(button("pause", "chime", "toggle-pause") + button("stop", "chime", "stop") + button("play", "chime", "play")
				+ "<Sound id=\"chime\"><property name=\"sound-location\">" + sound + "</property></Sound>"));
		Host host = new Host().start(Host.extras(url));
		// getMediaPlayer returns the player the widget created while loading; STARTED right after
		// start shows the sound plays without any tap.
		MediaPlayer player = ((RFSoundWidget) object(host, "chime")).getMediaPlayer();
		assertEquals(DataSource.toDataSource(sound), shadowOf(player).getDataSource());
		assertEquals(State.STARTED, shadowOf(player).getState());
		// EMULATE makes the shadow treat a call that the current state does not allow the way a
		// real player would, so the taps below are checked against real state rules.
		shadowOf(player).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		// Seeking to 59900 of 60000 ms leaves 100 ms of playback, which settle runs out, so the
		// player reaches PLAYBACK_COMPLETED.
		player.seekTo(59900);
		host.settle();
		assertEquals(State.PLAYBACK_COMPLETED, shadowOf(player).getState());
		// From PLAYBACK_COMPLETED toggle-pause starts playback again; the next two toggles pause
		// and resume. Stop then leaves STOPPED, from which a player needs preparing again before
		// play can reach STARTED.
		host.tap("pause");
		assertEquals(State.STARTED, shadowOf(player).getState());
		host.tap("pause");
		assertEquals(State.PAUSED, shadowOf(player).getState());
		host.tap("pause");
		assertEquals(State.STARTED, shadowOf(player).getState());
		host.tap("stop");
		assertEquals(State.STOPPED, shadowOf(player).getState());
		host.tap("play");
		assertEquals(State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void soundIsReleasedWhenTheActivityPauses() throws Exception {
		String sound = Host.serve("/media/bell.mp3", "audio/mpeg", new byte[64]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new MediaInfo(60000, 0));
		String url = Host.serve("/media/release.xml", page("<Sound id=\"bell\"><property name=\"sound-location\">" + sound + "</property></Sound>"));
		Host host = new Host().start(Host.extras(url));
		MediaPlayer player = ((RFSoundWidget) object(host, "bell")).getMediaPlayer();
		// Pausing the bottom activity of the host's stack must release the player, which ends in
		// State.END, and clear the widget's reference, so getMediaPlayer then returns null.
		host.stack.get(0).pause();
		assertEquals(State.END, shadowOf(player).getState());
		assertNull(((RFSoundWidget) object(host, "bell")).getMediaPlayer());
	}

	@Test
	public void soundEventsRunTheirActions() throws Exception {
		String sound = Host.serve("/media/short.mp3", "audio/mpeg", new byte[64]);
		// A 300 ms sound finishes while the host starts, so completion alone must raise
		// playback-stopped and replace playing with stopped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new MediaInfo(300, 0));
		String url = Host.serve("/media/events.xml", page(text("state", "playing")
				+ "<Sound id=\"short\"><property name=\"sound-location\">" + sound + "</property><actions>"
				+ setText("playback-stopped", "state", "stopped") + "</actions></Sound>"));
		Host host = new Host().start(Host.extras(url));
		assertEquals("stopped", label(host, "state"));
	}

	@Test
	public void soundPlayerErrorShowsAToastAndRunsTheErrorActions() throws Exception {
		String sound = Host.serve("/media/broken.mp3", "audio/mpeg", new byte[64]);
		String url = Host.serve("/media/error.xml", page(text("state", "playing")
				+ "<Sound id=\"broken\"><property name=\"sound-location\">" + sound + "</property><actions>"
				+ setText("error", "state", "error") + "</actions></Sound>"));
		Host host = new Host().start(Host.extras(url));
		// No MediaInfo is registered for this source; the test raises the error itself with
		// MEDIA_ERROR_UNKNOWN, which is 1, and extra 0, and the toast text echoes both numbers.
		shadowOf(((RFSoundWidget) object(host, "broken")).getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.settle();
		assertEquals("media player error what = 1 extra = 0", ShadowToast.getTextOfLatestToast());
		assertEquals("error", label(host, "state"));
	}

	@Test
	public void movieFromHttpPlaysInASurfaceThatFillsItsFrame() throws Exception {
		String movie = Host.serve("/media/intro.mp4", "video/mp4", new byte[64]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new MediaInfo(60000, 0));
		// auto-play YES makes the movie start without a tap, and the load-playable action marks
		// the label once the player is ready.
		String url = Host.serve("/media/movie.xml", page(text("state", "none") + button("stop", "clip", "stop") + button("pause", "clip", "pause") + button("toggle", "clip", "toggle-pause")
				+ "<Movie id=\"clip\"><property name=\"movie-location\">" + movie + "</property><property name=\"width\">200</property>"
				+ "<property name=\"height\">120</property><property name=\"auto-play\">YES</property><actions>"
				+ setText("load-playable", "state", "playable") + "</actions></Movie>"));
		Host host = new Host().start(Host.extras(url));
		// The player becomes playable only after later rounds of the network queue, so the test
		// waits before measuring the frame.
		await(host, () -> "playable".equals(label(host, "state")));
		ViewGroup frame = (ViewGroup) host.view("clip");
		// The Movie widget's view is a frame holding exactly one SurfaceView; the sizes are
		// compared as a WxH string so that a failure shows both sizes at once.
		assertEquals(1, frame.getChildCount());
		assertTrue(frame.getChildAt(0) instanceof SurfaceView);
		assertEquals(frame.getWidth() + "x" + frame.getHeight(), frame.getChildAt(0).getWidth() + "x" + frame.getChildAt(0).getHeight());
		// Movie is read through RFSoundWidget, so its player is reached the same way as a Sound
		// widget's.
		MediaPlayer player = ((RFSoundWidget) object(host, "clip")).getMediaPlayer();
		assertEquals(DataSource.toDataSource(movie), shadowOf(player).getDataSource());
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals("playable", label(host, "state"));
		shadowOf(player).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		player.seekTo(59900);
		host.settle();
		assertEquals(State.PLAYBACK_COMPLETED, shadowOf(player).getState());
		host.tap("toggle");
		assertEquals(State.STARTED, shadowOf(player).getState());
		// pause followed by toggle must resume, so toggle-pause works from PAUSED as well as from
		// PLAYBACK_COMPLETED.
		host.tap("pause");
		host.tap("toggle");
		assertEquals(State.STARTED, shadowOf(player).getState());
		// Unlike Sound, stop on a movie releases the player, reaching END rather than STOPPED, and
		// removes the surface from the frame.
		host.tap("stop");
		assertEquals(State.END, shadowOf(player).getState());
		assertEquals(0, frame.getChildCount());
	}

	@Test
	public void hostedVideoLinkOpensOutsideTheApp() throws Exception {
		// This movie-location is not played in the widget; start hands it on as an ACTION_VIEW
		// intent with the address unchanged, which the host records in outside.
		String url = Host.serve("/media/hosted.xml", page(button("play", "clip", "start")
				+ "<Movie id=\"clip\"><property name=\"movie-location\">http://127.0.0.1:9/youtube/watch?v=abc</property></Movie>"));
		Host host = new Host().start(Host.extras(url));
		host.tap("play");
		Intent intent = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1:9/youtube/watch?v=abc", intent.getDataString());
	}

	@Test
	public void userWidgetShowsAnotherFileOverHttpAndMovesTheWidgetsAfterIt() throws Exception {
		// The footer file sets its own background and a 50% width; its Hide button targets the id
		// user-widget, and the test shows this hides the User widget that holds the file.
		String footer = Host.serve("/media/parts/footer.xml", "<rfapp><view><property name=\"background-color\">#EEEEEE</property>"
				+ "<property name=\"width\">50%</property><widgets>" + text("note", "(c) Field Guide")
				+ "<Button id=\"hide\"><property name=\"text\">Hide</property><actions><modify on=\"touch\">"
				+ "<property name=\"widget-id\">user-widget</property><values><property name=\"visible\">NO</property></values></modify></actions></Button>"
				+ "</widgets></view></rfapp>");
		String url = Host.serve("/media/user.xml", page("<User id=\"footer\"><property name=\"load-from\">" + footer + "</property>"
				+ "<property name=\"width\">100%</property></User>" + text("after", "after")));
		Host host = new Host().start(Host.extras(url));
		// The footer arrives through the network queue, so the test waits until its note view
		// exists.
		await(host, () -> host.view("note") != null);
		assertEquals("(c) Field Guide", host.text("note"));
		// after must begin at or below the footer's bottom, so the layout moved the later widget
		// down once the footer's content arrived.
		assertTrue(host.view("after").getTop() >= host.view("footer").getBottom());
		// the file's properties, with the caller's over them
		assertEquals(0xFFEEEEEE, ((RFWidget) object(host, "footer")).getBackgroundColor());
		// The caller's width of 100% overrides the file's 50%, checked against the page layout
		// with a tolerance of 2 pixels for rounding.
		assertEquals(host.view("page").getWidth(), host.view("footer").getWidth(), 2);
		host.tap("hide");
		assertEquals(View.GONE, host.view("footer").getVisibility());
	}

	/** A part that arrives while the next page is still loading does not hold the UI thread until that page is built. */
	@Test
	public void userWidgetArrivingWhileTheNextPageLoadsLeavesTheUiThreadFree() throws Exception {
		// The latches hold each server response back until the test releases it, so the test
		// chooses the order: the part answers while the next page is still pending.
		CountDownLatch part = new CountDownLatch(1), next = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, so this server never clashes with the one
		// behind Host.serve.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean isPart = exchange.getRequestURI().getPath().endsWith("part.xml");
			// If the wait is interrupted the handler still answers with the same body, so no
			// request is left without a response.
			try {
				(isPart ? part : next).await();
			} catch (InterruptedException e) {
			}
			// part.xml gets the page with the Text inner; any other path gets the next page.
			byte[] body = page(isPart ? text("inner", "inside") : text("next", "next page")).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String at = "http://127.0.0.1:" + server.getAddress().getPort();
		Host host = new Host().start(Host.extras(Host.serve("/media/slowpart.xml", page("<User id=\"part\"><property name=\"load-from\">" + at
				+ "/part.xml</property></User><Button id=\"go\"><property name=\"text\">go</property><actions><navigate on=\"touch\">"
				+ "<property name=\"to\">" + at + "/next.xml</property></navigate></actions></Button>"))));
		// Tapping go starts the navigation to next.xml, and only then is part.xml released, so the
		// part arrives while that navigation is still loading.
		host.tap("go");
		part.countDown();
		// frees the UI thread if it waits for the page in RFUserWidget, and says so
		AtomicBoolean held = new AtomicBoolean();
		// ui captures the test thread, which runs the main looper under Robolectric, so its state
		// and stack show whether the UI thread waits.
		Thread ui = Thread.currentThread();
		new Thread(() -> {
			// The watcher checks once after three seconds; if it finds the wait, notifyAll on
			// LoadView's wait object lets the test end with a failed assertion instead of hanging.
			LockSupport.parkNanos(3_000_000_000L);
			if (ui.getState() == Thread.State.WAITING && Arrays.toString(ui.getStackTrace()).contains("RFUserWidget")) {
				held.set(true);
				synchronized (LoadView.getWaitObject()) {
					LoadView.getWaitObject().notifyAll();
				}
			}
		}).start();
		// Five seconds of settling covers the watcher's three-second check while next.xml is still
		// held back.
		host.settle(5000);
		next.countDown();
		host.settle();
		// The server stops before the assertions, so a failure does not leave it bound to its
		// port.
		server.stop(0);
		assertFalse(held.get());
		assertEquals("next page", host.text("next"));
		// Going back must show the part that arrived during the navigation, so its content was
		// kept rather than dropped.
		host.back();
		assertEquals("inside", host.text("inner"));
	}

	@Test
	public void userWidgetInsideAUserWidgetLoadsFromBesideItsFile() throws Exception {
		// outer.xml names this file only as inner.xml, so the nested User widget must resolve it
		// against outer.xml's folder, /media/nest, and not against the page's folder, /media,
		// where no inner.xml is served.
		Host.serve("/media/nest/inner.xml", "<rfapp><view><widgets>" + text("inner", "inside") + "</widgets></view></rfapp>");
		String outer = Host.serve("/media/nest/outer.xml", "<rfapp><view><widgets><User id=\"nested\">"
				+ "<property name=\"load-from\">inner.xml</property></User></widgets></view></rfapp>");
		String url = Host.serve("/media/nest.xml", page("<User id=\"outer\"><property name=\"load-from\">" + outer + "</property></User>"));
		Host host = new Host().start(Host.extras(url));
		await(host, () -> host.view("inner") != null);
		assertEquals("inside", host.text("inner"));
	}

	@Test
	public void emailOpensTheComposerFilledFromItsProperties() throws Exception {
		// Loading the Email widget alone opens the composer, with no tap, which is why exactly one
		// outside intent is expected right after start.
		String url = Host.serve("/media/email.xml", page(text("state", "none") + "<Email id=\"mail\"><property name=\"to\">help@example.org</property>"
				+ "<property name=\"subject\">Feedback</property><property name=\"message-text\">Hello,</property>"
				+ "<actions>" + setText("send-success", "state", "sent") + "</actions></Email>"));
		Host host = new Host().start(Host.extras(url));
		assertEquals(1, host.outside.size());
		Intent mail = host.outside.get(0);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		// The to property arrives as the first entry of the EXTRA_EMAIL array.
		assertEquals("help@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello,", mail.getStringExtra(Intent.EXTRA_TEXT));
		// receiveResult delivers RESULT_OK for the mail intent as the composer's reply, and settle
		// lets the send-success action run.
		shadowOf(host.activity()).receiveResult(mail, Activity.RESULT_OK, null);
		host.settle();
		assertEquals("sent", label(host, "state"));
	}
}
