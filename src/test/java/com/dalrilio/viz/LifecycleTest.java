/*
 * Starts whole RFML apps in BrariVel through Host and checks what their settings and lifecycle do
 * to the activity, the window and the widgets. The cases cover fullscreen and orientation, scale
 * types, status and title bars, rotation, phone and tablet variants, pause and restart, and
 * location fixes. page and property build the markup, and start serves it and launches it with an
 * rfml-root beside the served file, so that relative navigate targets load. LoadView, Config,
 * RFLogAction and the location service keep static state, so the @Before and @After methods clear
 * and restore it around every test.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.brarivel.mgd.BrariVel;
import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.widgets.RFSoundWidget;

/**
 * Screen settings, rotation, pause/resume/restart, location and device/orientation variants
 * (shared/JOBS.md A10-A12, F1, F5, F6), through BrariVel as the program joins it; text is measured
 * with native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest {

	/**
	 * globals go straight under rfapp, before the view, while the widgets go inside a
	 * VerticalLayout named main that fills the page. The norotate test instead builds its markup
	 * by hand to put its setting inside the view.
	 */
	static String page(String globals, String widgets) {
		return "<rfapp>" + globals + "<view><widgets><VerticalLayout id='main'>"
				+ "<property name='width'>100%</property><property name='height'>100%</property><widgets>"
				+ widgets + "</widgets></VerticalLayout></widgets></view></rfapp>";
	}

	static String property(String name, String value) {
		return "<property name='" + name + "'>" + value + "</property>";
	}

	static Host start(String path, String rfml) throws Exception {
		String url = Host.serve("/life/" + path, rfml);
		// rfml-root is the URL up to its last slash. For example, .../life/bar/shown.xml gives
		// .../life/bar, which is where a navigate to hidden.xml finds the page served beside it.
		return new Host().start(Host.extras(url).putExtra("rfml-root", url.substring(0, url.lastIndexOf('/'))));
	}

	/** LoadView, Config, the location service and the remote log keep their state in static fields. */
	@Before
	public void freshStatics() throws Exception {
		LoadView.setLocationService(null);
		// The queue is a private static field, so it is reached by reflection and emptied. Without
		// this, an earlier test's events could appear in createLogXMLString.
		Field queue = RFLogAction.class.getDeclaredField("sLogQueue");
		queue.setAccessible(true);
		if (queue.get(null) != null)
			((List<?>) queue.get(null)).clear();
	}

	@After
	public void resetStatics() {
		// Puts back the values that the page properties in these tests change, so later tests
		// start from the same state.
		LoadView.sFullscreen = true;
		Config.setLayoutDebugging(false);
		Config.setTouchDebugging(false);
		LoadView.setLocationService(null);
	}

	@Test
	public void statusBarOrientationAndDebuggingPropertiesSetTheWindow() throws Exception {
		// show-status-bar NO must set FLAG_FULLSCREEN and allow-landscape-orientation NO must lock
		// portrait. With touch debugging on, a tap shows a toast that begins with the widget type
		// and id.
		Host host = start("screen.xml", page(property("show-status-bar", "NO") + property("allow-landscape-orientation", "NO")
				+ property("enable-layout-debugging", "YES") + property("enable-touch-debugging", "YES"),
				"<Text id='hello'>" + property("text", "Hello") + "</Text>"));
		Activity activity = host.activity();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(Config.getLayoutDebugging());
		host.tap("main");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VerticalLayout(main)"));
	}

	@Test
	public void titleBarVisibleLeavesFullScreenAndPortraitOffLocksLandscape() throws Exception {
		// title-bar-visible YES leaves FLAG_FULLSCREEN clear, and forbidding portrait locks the
		// activity to landscape.
		Host host = start("title.xml", page(property("title-bar-visible", "YES") + property("allow-portrait-orientation", "NO"),
				"<Text id='hello'>" + property("text", "Hello") + "</Text>"));
		Activity activity = host.activity();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void scaleTypesSetTheVirtualScreen() throws Exception {
		// The box is 160 by 240 virtual units. The screen here is 320 by 470 pixels, as the none
		// case shows.
		String box = "<view id='box'>" + property("width", "160") + property("height", "240") + "</view>";
		// stretch keeps the 320 by 480 virtual screen and scales each axis separately, so 240
		// units become 240 × 470 / 480 = 235 pixels.
		Host host = start("stretch.xml", page(property("scale-type", "stretch"), box));
		assertEquals(320f, LoadView.getCurrentView().mVirtualDisplayWidth, 0);
		assertEquals(480f, LoadView.getCurrentView().mVirtualDisplayHeight, 0);
		assertEquals(235, host.view("box").getHeight());
		// none makes the virtual screen equal to the pixel screen, 320 by 470, so the box is 240
		// pixels high.
		host = start("none.xml", page(property("scale-type", "none"), box));
		assertEquals(320f, LoadView.getCurrentView().mVirtualDisplayWidth, 0);
		assertEquals(470f, LoadView.getCurrentView().mVirtualDisplayHeight, 0);
		assertEquals(240, host.view("box").getHeight());
		// preserve-aspect keeps the screen's 320:470 shape and grows the virtual size to cover at
		// least 320 by 480. For example, 480 × 320 / 470 ≈ 326.8 gives a virtual screen of about
		// 326.8 by 480.
		start("preserve.xml", page(property("scale-type", "preserve-aspect"), box));
		RFMLView view = LoadView.getCurrentView();
		assertEquals(320f / 470f, view.mVirtualDisplayWidth / view.mVirtualDisplayHeight, 0.001);
		assertTrue(view.mVirtualDisplayWidth >= 320f && view.mVirtualDisplayHeight >= 480f);
	}

	@Test
	public void aPageIsSizedForItsOwnStatusBarSettingStartedOrPushed() throws Exception {
		String box = "<view id='box'>" + property("height", "50%") + "</view>";
		// With the bar shown, the box is (480 − 25) × 470 / 480 / 2 ≈ 222.8 pixels, which rounds
		// to 223.
		Host host = start("bar/shown.xml", page(property("show-status-bar", "YES"), box
				+ "<Button id='go'>" + property("text", "Go") + "<actions><navigate on='touch'>" + property("to", "hidden.xml") + "</navigate></actions></Button>"));
		Host.serve("/life/bar/hidden.xml", page(property("show-status-bar", "NO"), box));
		// 470 pixels less 25 of the 480 virtual ones for the bar, or the whole 470
		assertEquals(223, host.view("box").getHeight());
		// The pushed page hides the bar, so its box is half of the full 470, which is 235, even
		// though the page before it showed the bar.
		host.tap("go");
		assertEquals(235, host.view("box").getHeight());
		// and so for its title bar, started alone or pushed after a page without
		assertEquals(223, start("bar/title.xml", page(property("title-bar-visible", "YES"), box)).view("box").getHeight());
		// The reverse order: a page without a title bar pushes a page with one, and the pushed
		// page still loses the 25 units.
		host = start("bar/untitled.xml", page(property("title-bar-visible", "NO"), box
				+ "<Button id='go'>" + property("text", "Go") + "<actions><navigate on='touch'>" + property("to", "title.xml") + "</navigate></actions></Button>"));
		assertEquals(235, host.view("box").getHeight());
		host.tap("go");
		assertEquals(223, host.view("box").getHeight());
	}

	/**
	 * turn has one text per orientation, and the other two widgets exist only on a tablet or only
	 * on a handheld device, so each test can see which variant was chosen.
	 */
	static final String VARIANTS = "<Text id='turn'><property name='text' orientation='portrait'>Portrait</property>"
			+ "<property name='text' orientation='landscape'>Landscape</property></Text>"
			+ "<Text id='tablet' device='tablet'>" + property("text", "Tablet") + "</Text>"
			+ "<Text id='phone' device='handheld'>" + property("text", "Phone") + "</Text>";

	static void rotate(Host host, String qualifiers) {
		// Changes Robolectric's device qualifiers, then passes the top page on host.stack a copy
		// of the activity's new configuration. settle lets the layout that follows finish.
		RuntimeEnvironment.setQualifiers(qualifiers);
		host.stack.get(host.stack.size() - 1).configurationChange(new Configuration(host.activity().getResources().getConfiguration()));
		host.settle();
	}

	@Test
	public void rotationReLaysThePageOutWithItsLandscapeVariant() throws Exception {
		Host host = start("rotate.xml", page("", VARIANTS));
		Activity activity = host.activity();
		assertEquals("Portrait", host.text("turn"));
		rotate(host, "+land");
		// The same activity object must remain, which means the page was laid out again rather
		// than the activity being recreated.
		assertTrue(activity == host.activity());
		assertEquals("Landscape", host.text("turn"));
		// main now spans 470 pixels, the long side of the screen.
		assertEquals(470, host.view("main").getWidth());
	}

	@Test
	public void aPageThatAllowsNoLandscapeKeepsItsLayoutOnRotation() throws Exception {
		// allow-landscape-orientation sits inside the view here rather than at app level, and it
		// still keeps the portrait text after rotation.
		String rfml = "<rfapp><view>" + property("allow-landscape-orientation", "NO") + "<widgets><VerticalLayout id='main'>"
				+ property("width", "100%") + property("height", "100%") + "<widgets>" + VARIANTS + "</widgets></VerticalLayout></widgets></view></rfapp>";
		Host host = start("norotate.xml", rfml);
		rotate(host, "+land");
		assertEquals("Portrait", host.text("turn"));
	}

	@Test
	public void deviceVariantsOnAPhone() throws Exception {
		Host host = start("phone.xml", page("", VARIANTS));
		assertEquals("Phone", host.text("phone"));
		// A widget whose device attribute does not match is never built, so no view has its id.
		assertNull(host.view("tablet"));
		assertFalse(LoadView.isTablet());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w800dp-h1280dp")
	public void deviceVariantsOnATablet() throws Exception {
		Host host = start("tablet.xml", page("", VARIANTS));
		assertEquals("Tablet", host.text("tablet"));
		assertNull(host.view("phone"));
		assertTrue(LoadView.isTablet());
		// On a tablet, the virtual device width becomes 768.
		assertEquals(768f, RFConstants.VIRTUAL_DEVICE_WIDTH, 0);
	}

	@Test
	public void pauseReleasesMediaAndLogsAndRestartKeepsWhatTheUserSet() throws Exception {
		String song = "http://127.0.0.1:9/song.mp3";
		Host host = start("pause/first.xml", page("", "<Sound id='music'>" + property("sound-location", song) + "</Sound>"
				+ "<Checkbox id='ok'>" + property("selected", "NO") + "</Checkbox>"
				+ "<TextInput id='name'>" + property("width", "200") + property("text", "Hi ") + "</TextInput>"
				+ "<Button id='go'>" + property("text", "Go") + "<actions><navigate on='touch'>" + property("to", "second.xml") + "</navigate></actions></Button>"));
		Host.serve("/life/pause/second.xml", page("", "<Text id='two'>" + property("text", "Two") + "</Text>"));
		RFSoundWidget music = null;
		// Finds the sound widget among the loaded objects, so getMediaPlayer can show whether it
		// holds a player.
		for (RFObject object : ((BrariVel) host.activity()).getLoadView().mObjectList)
			if (object instanceof RFSoundWidget)
				music = (RFSoundWidget) object;
		assertNotNull(music.getMediaPlayer());
		// Checks ok and types "Ada", which the later assertion shows is appended to name's "Hi ".
		// Navigating away then pauses this page.
		host.tap("ok").type("Ada");
		host.tap("go");
		// Leaving the page has released the player.
		assertNull(music.getMediaPlayer());
		String log = RFLogAction.createLogXMLString(host.activity(), false);
		// The log must record the background event before the last foreground event.
		assertTrue(log.indexOf("<event>app.background</event>") < log.lastIndexOf("<event>app.foreground</event>"));
		// Back restarts the first page. It must keep the typed text and the check mark rather than
		// reloading "Hi " and NO, and it must start the sound playing again.
		host.back();
		assertEquals("Hi Ada", host.text("name"));
		assertTrue(((CompoundButton) host.view("ok")).isChecked());
		assertTrue(music.getMediaPlayer().isPlaying());
	}

	/**
	 * A Text whose value depends on app:user-lat and app:user-lon, so it shows whether a fix
	 * reached the page.
	 */
	static final String WHERE = "<Text id='where'>" + property("text", "At [app:user-lat], [app:user-lon]") + "</Text>";

	@Test
	public void locationFixesShowInUserLatLonWhileTheAppRuns() throws Exception {
		Host host = start("location.xml", page(property("enable-location-services", "YES"), WHERE));
		// Before any fix arrives, the text is null rather than a string with empty coordinates.
		assertNull(host.text("where"));
		host.location(59.9, 10.75);
		assertEquals("At 59.9, 10.75", host.text("where"));
		// laid out again for the text it shows now
		assertTrue(host.view("where").getWidth() > 50);
		// A fix that arrives while the page is paused is not applied. After resume, the next fix
		// is applied.
		host.stack.get(0).pause();
		host.location(48.5, 2.25);
		assertEquals("At 59.9, 10.75", host.text("where"));
		host.stack.get(0).resume();
		host.location(40.5, -3.75);
		assertEquals("At 40.5, -3.75", host.text("where"));
	}

	@Test
	public void aPushedPageFollowsNewFixesToo() throws Exception {
		String rfml = page(property("enable-location-services", "YES"), WHERE
				+ "<Button id='go'>" + property("text", "Go") + "<actions><navigate on='touch'>" + property("to", "more.xml") + "</navigate></actions></Button>");
		// The same page is served again as more.xml, so after the tap both pages on the stack show
		// where, and the fix after the push must update the text host reads.
		Host host = start("follow/first.xml", rfml);
		Host.serve("/life/follow/more.xml", rfml);
		host.location(59.9, 10.75).tap("go");
		assertEquals(2, host.stack.size());
		host.location(48.5, 2.25);
		assertEquals("At 48.5, 2.25", host.text("where"));
	}
}
