/*
 * Serves small sets of RFML pages under one folder per test, starts the first in a Host, and
 * drives navigate actions by tapping buttons. It checks the activity stack the host keeps, the
 * intents recorded in host.outside, and LoadView's own count of stacked views. home builds a
 * two-view document whose buttons cover push, replace, external and app navigation; DETAILS and
 * THIRD are the pages pushed from it, and start serves all of them plus other.xml. Each test
 * passes its own folder name, so its served files stay apart from other tests' files, and reads
 * Text widgets by id to see which page is in front.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

/**
 * Navigation between pages and apps, the back key, the options menu and the loading dialog
 * (shared/JOBS.md A4-A9), through BrariVel as the program joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** A page whose buttons each run one navigate action; the document has two views. */
	static String home(String otherApp) {
		// The second view has only a title and one Text, so the options menu lists exactly two
		// entries, Home and Second. otherApp goes into the app button's to property unchanged, so
		// it may be a file name, an absolute address or an app code.
		return "<rfapp><view><property name='title'>Home</property><widgets><VerticalLayout>"
				+ "<property name='width'>100%</property><property name='height'>100%</property><widgets>"
				+ "<Text id='label'><property name='text'>Home page</property></Text>"
				+ button("push", "<property name='to'>details.xml</property><values><property name='from'>home</property></values>")
				+ button("replace", "<property name='navigation-stack-type'>replace</property><property name='to'>details.xml</property>")
				+ button("web", "<property name='navigation-type'>external</property><property name='to'>http://www.example.org/</property>")
				+ button("call", "<property name='navigation-type'>external</property><property name='to'>tel:5550100</property>")
				+ button("mail", "<property name='navigation-type'>external</property><property name='to'>mailto:help@example.org</property>")
				+ button("https", "<property name='navigation-type'>external</property><property name='to'>https://www.example.org/</property>")
				+ button("noto", "<property name='navigation-type'>external</property>")
				+ button("app", "<property name='navigation-type'>app</property><property name='to'>" + otherApp + "</property>"
						+ "<property name='auth-username'>ann</property><property name='auth-password'>pw</property>")
				+ "</widgets></VerticalLayout></widgets></view>"
				+ "<view><property name='title'>Second</property><widgets><Text id='second'><property name='text'>Second view</property></Text></widgets></view></rfapp>";
	}

	/**
	 * [form:from] shows the from value that the push button passes, so a push gives You came from
	 * home, while a replace passes none and leaves the value empty.
	 */
	static final String DETAILS = "<rfapp><view><widgets><VerticalLayout><widgets>"
			+ "<Text id='came'><property name='text'>You came from [form:from]</property></Text>"
			+ "<Text id='isroot'><property name='text'>[get:view(\"is-root\")]</property></Text>"
			+ button("pop", "<property name='navigation-stack-type'>pop</property>")
			+ button("deeper", "<property name='to'>third.xml</property>")
			+ "</widgets></VerticalLayout></widgets></view></rfapp>";

	static final String THIRD = "<rfapp><view><widgets><VerticalLayout><widgets>"
			+ "<Text id='third'><property name='text'>Third page</property></Text>"
			+ button("root", "<property name='navigation-stack-type'>pop-to-root</property>")
			+ "</widgets></VerticalLayout></widgets></view></rfapp>";

	static String button(String id, String navigate) {
		// Every button is labelled with its id and, on touch, runs one navigate action whose inner
		// properties are given.
		return "<Button id='" + id + "'><property name='text'>" + id + "</property><property name='height'>30</property>"
				+ "<actions><navigate on='touch'>" + navigate + "</navigate></actions></Button>";
	}

	/** Serves the three pages under /nav/NAME/ and starts the first with its folder as root. */
	static Host start(String name) throws Exception {
		return start(name, "other.xml");
	}

	static Host start(String name, String otherApp) throws Exception {
		String url = Host.serve("/nav/" + name + "/home.xml", home(otherApp));
		Host.serve("/nav/" + name + "/details.xml", DETAILS);
		Host.serve("/nav/" + name + "/third.xml", THIRD);
		Host.serve("/nav/" + name + "/other.xml", "<rfapp><view><widgets><Text id='other'><property name='text'>Other app</property></Text></widgets></view></rfapp>");
		// rfml-root is home.xml's folder, the url cut at its last slash, so relative targets such
		// as details.xml resolve beside home.xml.
		return new Host().start(Host.extras(url).putExtra("rfml-root", url.substring(0, url.lastIndexOf('/'))));
	}

	/** The folder that the first page was started with. */
	static String root(Host host) {
		// Reads the bottom activity of the host's stack, which keeps the starting intent after
		// later pages are pushed.
		return host.stack.get(0).get().getIntent().getStringExtra("rfml-root");
	}

	@Test
	public void pushOpensTheTargetInANewBrariVelWithFileAndRoot() throws Exception {
		Host host = start("push");
		host.tap("push");
		assertEquals(2, host.stack.size());
		Intent intent = host.activity().getIntent();
		assertEquals(root(host) + "/details.xml", intent.getStringExtra("rfml-file"));
		assertEquals(root(host), intent.getStringExtra("rfml-root"));
		assertEquals("You came from home", host.text("came"));
		// LoadView counts loaded views apart from the activity stack, and both must agree at 2
		// after one push.
		assertEquals(2, LoadView.viewStackDepth());
	}

	@Test
	public void replaceLoadsTheTargetInTheSameActivity() throws Exception {
		Host host = start("replace");
		Activity first = host.activity();
		host.tap("replace");
		assertSame(first, host.activity());
		// replace passes no from value, so the label ends right after from.
		assertEquals("You came from ", host.text("came"));
		assertEquals(1, LoadView.viewStackDepth());
	}

	@Test
	public void popReturnsToThePreviousPage() throws Exception {
		Host host = start("pop");
		// tap returns the host, so taps chain; pop must leave one activity and one LoadView entry.
		host.tap("push").tap("pop");
		assertEquals(1, host.stack.size());
		assertEquals("Home page", host.text("label"));
		assertEquals(1, LoadView.viewStackDepth());
	}

	@Test
	public void popToRootRestartsTheFirstPageOfTheRoot() throws Exception {
		Host host = start("root");
		// Pushing details and then third builds three pages; pop-to-root must drop both and show
		// home again with depth 1.
		host.tap("push").tap("deeper");
		assertEquals("Third page", host.text("third"));
		host.tap("root");
		assertEquals(1, host.stack.size());
		assertEquals("Home page", host.text("label"));
		assertEquals(1, LoadView.viewStackDepth());
	}

	@Test
	public void backKeyClosesThePageAndOnTheFirstPageTheApp() throws Exception {
		Host host = start("back");
		// Back on details returns to home, and back on home ends the last activity, leaving both
		// the host's stack and LoadView's count at zero.
		host.tap("push").back();
		assertEquals("Home page", host.text("label"));
		host.back();
		assertTrue(host.stack.isEmpty());
		assertEquals(0, LoadView.viewStackDepth());
	}

	@Test
	public void externalTargetsStartTheBrowserDialerAndMailChooser() throws Exception {
		Host host = start("external");
		// Each external target adds one intent to host.outside in tap order; mailto arrives as a
		// chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
		host.tap("web").tap("call").tap("mail");
		assertEquals(3, host.outside.size());
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
		assertEquals("http://www.example.org/", host.outside.get(0).getDataString());
		assertEquals(Intent.ACTION_CALL, host.outside.get(1).getAction());
		assertEquals("tel:5550100", host.outside.get(1).getDataString());
		Intent send = host.outside.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("help@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// External navigation leaves the app's own stack at one activity.
		assertEquals(1, host.stack.size());
	}

	@Test
	public void externalHttpsStartsTheBrowserAndAMissingAddressBlocksNoLaterNavigation() throws Exception {
		Host host = start("https");
		host.tap("https");
		assertEquals(1, host.outside.size());
		assertEquals("https://www.example.org/", host.outside.get(0).getDataString());
		// no address opens nothing, and the navigation guard is released: the next navigation still runs
		host.tap("noto");
		// One intent after noto and two after web show that noto opened nothing and did not block
		// the navigation that followed.
		assertEquals(1, host.outside.size());
		host.tap("web");
		assertEquals(2, host.outside.size());
	}

	@Test
	public void anotherRfmlAppOpensInANewBrariVelWithItsCredentials() throws Exception {
		Host host = start("app");
		// App navigation starts a new activity with the target resolved against the root and
		// passes the auth properties on as extras of the same names.
		host.tap("app");
		assertEquals(2, host.stack.size());
		Intent intent = host.activity().getIntent();
		assertEquals(root(host) + "/other.xml", intent.getStringExtra("rfml-file"));
		assertEquals("ann", intent.getStringExtra("auth-username"));
		assertEquals("pw", intent.getStringExtra("auth-password"));
		assertEquals("Other app", host.text("other"));
	}

	@Test
	public void anotherRfmlAppByAbsoluteAddressReadsFromItsOwnFolder() throws Exception {
		// main.xml lives in the app subfolder and names its data only as data.xml, so the data
		// must be read from that folder, not from home's folder, where no data.xml is served.
		Host.serve("/nav/own/app/data.xml", "<w><city>Bergen</city></w>");
		String main = Host.serve("/nav/own/app/main.xml", "<rfapp><view><datasources><RFXMLDataProvider id='w'>"
				+ "<property name='data-location'>data.xml</property></RFXMLDataProvider></datasources><widgets>"
				+ "<Text id='city'><property name='text'>[data:w(\"/w/city\")]</property></Text></widgets></view></rfapp>");
		// main is an absolute address, so the new rfml-root must be main's folder, the root plus
		// /app.
		Host host = start("own", main);
		host.tap("app");
		assertEquals(root(host) + "/app", host.activity().getIntent().getStringExtra("rfml-root"));
		// The provider loads through the network queue, so the city text appears later.
		WidgetTest.await(host, () -> host.text("city") != null);
		assertEquals("Bergen", host.text("city"));
		// the same app opened with replace, from a page whose folder has no data.xml
		Host replaced = new Host().start(Host.extras(Host.serve("/nav/own/replace.xml", "<rfapp><view><widgets>"
				+ button("app", "<property name='navigation-type'>app</property><property name='navigation-stack-type'>replace</property>"
				+ "<property name='to'>" + main + "</property>") + "</widgets></view></rfapp>")));
		// replace.xml sits in /nav/own, which has no data.xml, so the city can come only from
		// main's own folder.
		replaced.tap("app");
		WidgetTest.await(replaced, () -> replaced.text("city") != null);
		assertEquals("Bergen", replaced.text("city"));
	}

	@Test
	public void aDocumentOpenedByUrlAloneResolvesPushesAndMenuViewsInItsFolder() throws Exception {
		// No rfml-root extra is given, so the folder comes from the document's url: details.xml
		// resolves beside home.xml, the pushed page reports NO for is-root, and after back the
		// menu's second item opens home's second view.
		String url = Host.serve("/nav/byurl/home.xml", home("other.xml"));
		Host.serve("/nav/byurl/details.xml", DETAILS);
		Host host = new Host().start(Host.extras(url));
		host.tap("push");
		assertEquals("You came from home", host.text("came"));
		assertEquals("NO", host.text("isroot"));
		host.back().menu(1);
		assertEquals("Second view", host.text("second"));
	}

	@Test
	public void anotherRfmlAppByAppCodeHandsTheCodeOn() throws Exception {
		Host host = start("appcode", "0A1B-2C3D");
		host.tap("app");
		assertEquals(2, host.stack.size());
		// An app code goes into rfml-file unchanged rather than being resolved as a path.
		assertEquals("0A1B-2C3D", host.activity().getIntent().getStringExtra("rfml-file"));
	}

	@Test
	public void optionsMenuListsTheViewsAndSwitchesTwice() throws Exception {
		Host host = start("menu");
		// RoboMenu stands in for the system menu; onCreateOptionsMenu adds one item per view,
		// titled with that view's title.
		RoboMenu menu = new RoboMenu(host.activity());
		assertTrue(host.activity().onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());
		assertEquals("Home", menu.getItem(0).getTitle().toString());
		assertEquals("Second", menu.getItem(1).getTitle().toString());
		host.menu(1);
		assertEquals("Second view", host.text("second"));
		host.menu(0);
		assertEquals("Home page", host.text("label"));
		host.menu(1);
		assertEquals("Second view", host.text("second"));
		// Each menu switch starts a new activity, so the first page plus three switches leaves
		// four on the stack.
		assertEquals(4, host.stack.size());
	}

	@Test
	public void aDocumentWithOneViewHasNoMenu() throws Exception {
		Host host = start("onemenu");
		host.tap("push");
		// details.xml has only one view, so after the push onCreateOptionsMenu returns false and
		// no menu is shown.
		assertFalse(host.activity().onCreateOptionsMenu(new RoboMenu(host.activity())));
	}

	@Test
	public void loadingDialogShowsWhileAProviderLoadsAndIsRemoved() throws Exception {
		String data = Host.serve("/nav/dialog/data.xml", "<w><city>Oslo</city></w>");
		// data-location is an absolute address, so the provider loads without any root.
		String url = Host.serve("/nav/dialog/page.xml", "<rfapp><view><datasources><RFXMLDataProvider id='w'>"
				+ "<property name='data-location'>" + data + "</property></RFXMLDataProvider></datasources>"
				+ "<widgets><Text id='city'><property name='text'>[data:w(\"/w/city\")]</property></Text></widgets></view></rfapp>");
		Host host = new Host().start(Host.extras(url));
		// the first XPath use of a run may take longer than the host's settling
		for (int i = 0; i < 20 && host.text("city") == null; i++)
			host.settle();
		assertEquals("Oslo", host.text("city"));
		// The loading dialog carries id 1; once the data is in, it is no longer showing, the
		// activity holds no dialog under that id, and the current view's mDialogIDs is empty
		// again.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading…", shadowOf(dialog).getMessage().toString());
		assertEquals(Integer.valueOf(1), shadowOf(host.activity()).getLastShownDialogId());
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(host.activity()).getDialogById(1));
		assertTrue(LoadView.getCurrentView().mDialogIDs.isEmpty());
	}

	@Test
	public void aLoadingDialogThatTheUserCancelsLeavesTheViewsDialogList() throws Exception {
		Host host = start("cancel");
		// The loading dialog is shown by hand with id 1; cancel acts as the user dismissing it,
		// and after settle the id must have left mDialogIDs.
		LoadView.showDialog(host.activity(), 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.cancel();
		host.settle();
		assertTrue(LoadView.getCurrentView().mDialogIDs.isEmpty());
	}
}
