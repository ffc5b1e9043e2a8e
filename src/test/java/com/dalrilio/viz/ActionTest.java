/*
 * Drives each action kind end to end under Robolectric. start wraps the given widgets and
 * providers in an RFML page whose VerticalLayout main fills the screen, serves it through Host and
 * launches it. Each test then taps buttons and checks widget text, views, dialogs, log entries,
 * outgoing intents or LoadView's refresh count. button gives a widget whose actions fire on touch
 * and text gives a Text widget, so most tests are a page, a tap and an assertion.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dalrilio.viz.actions.RFAnimation;
import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.Arrays;

/** The actions that RFObjectFactory.createAction builds, run by a tap on a widget in BrariVel. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {

	/** Serves an RFML page whose view holds these widgets (and providers) and starts BrariVel on it. */
	static Host start(String path, String providers, String widgets) throws Exception {
		// Providers go inside datasources and the caller's widgets under main, which the
		// create_widget tests use as their parent-widget-id.
		String xml = "<rfapp><view><datasources>" + providers + "</datasources><widgets>"
				+ "<VerticalLayout id=\"main\"><property name=\"width\">100%</property><property name=\"height\">100%</property>"
				+ "<widgets>" + widgets + "</widgets></VerticalLayout></widgets></view></rfapp>";
		// What Host.serve returns is passed to Host.extras, and the resulting extras are what
		// start launches with.
		return new Host().start(Host.extras(Host.serve(path, xml)));
	}

	static String text(String id, String text) {
		// text goes in unescaped, so callers can pass shortcodes such as [session:setUser] for the
		// widget to evaluate.
		return "<Text id=\"" + id + "\"><property name=\"text\">" + text + "</property></Text>";
	}

	static String button(String id, String actions) {
		// The label is the id itself, which deleteWidgetRemovesIt reads back through host.text;
		// the height is fixed at 30.
		return "<Button id=\"" + id + "\"><property name=\"text\">" + id + "</property><property name=\"height\">30</property>"
				+ "<actions>" + actions + "</actions></Button>";
	}

	@Test
	public void modifyChangesTheTargetWidget() throws Exception {
		Host host = start("/action/modify.xml", "", text("t", "before")
				+ button("b", "<modify on=\"touch\"><property name=\"widget-id\">t</property>"
						+ "<values><property name=\"text\">after</property></values></modify>"));
		// The tap runs b's modify, which sets t's text from its values.
		host.tap("b");
		assertEquals("after", host.text("t"));
	}

	@Test
	public void modifyAppliesDelayedAndAnimatedValues() throws Exception {
		// t1 grows from height 20 to 40, with text grown, over 0.2 s after a 0.1 s delay, while t2
		// only changes its text after 0.3 s.
		Host host = start("/action/modify-timed.xml", "",
				"<Text id=\"t1\"><property name=\"text\">now</property><property name=\"height\">20</property></Text>"
				+ text("t2", "now")
				+ button("b", "<modify on=\"touch\"><property name=\"widget-id\">t1</property><property name=\"duration\">0.2</property>"
						+ "<property name=\"delay\">0.1</property><values><property name=\"height\">40</property><property name=\"text\">grown</property></values></modify>"
						+ "<modify on=\"touch\"><property name=\"widget-id\">t2</property><property name=\"delay\">0.3</property>"
						+ "<values><property name=\"text\">later</property></values></modify>"));
		// Read before the tap so that the growth from 20 to 40 shows as a larger height.
		int before = host.view("t1").getHeight();
		host.tap("b");
		assertEquals("grown", host.text("t1"));
		// Only growth is asserted, not an exact pixel height.
		assertTrue(host.view("t1").getHeight() > before);
		assertEquals("later", host.text("t2"));
		// the growth waits for its delay, and each raise of the refresh count was matched by one lowering
		assertEquals(100, host.view("t1").getAnimation().getStartOffset());
		assertEquals(0, LoadView.getActionRefreshCount());
	}

	/**
	 * Native graphics mode renders real pixels, which the colour comparison at the end needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void modifyFadingToAnAlphaEndsAtThatAlpha() throws Exception {
		// Both boxes are the same black 50 by 50 square; ref has alpha 0.3 from the start, so it
		// shows the colour box must reach when its fade ends.
		String box = "<property name=\"width\">50</property><property name=\"height\">50</property><property name=\"background-color\">#000000</property>";
		Host host = start("/action/fade.xml", "", "<VerticalLayout id=\"box\">" + box + "</VerticalLayout>"
				+ "<VerticalLayout id=\"ref\">" + box + "<property name=\"alpha\">0.3</property></VerticalLayout>"
				+ button("b", "<modify on=\"touch\"><property name=\"widget-id\">box</property><property name=\"duration\">0.2</property>"
						+ "<values><property name=\"alpha\">0.3</property></values></modify>"));
		host.tap("b");
		WidgetTest.drawn(host.view("box")); // the fade starts at its first draw
		host.settle();
		// Pixel (5, 5) lies inside both boxes; equal colours mean box stayed at alpha 0.3 once its
		// animation was over.
		assertEquals(WidgetTest.drawn(host.view("ref")).getPixel(5, 5), WidgetTest.drawn(host.view("box")).getPixel(5, 5));
	}

	@Test
	public void anAnimationToAPositionStartsWhereTheWidgetIs() throws Exception {
		// m sits at top 20 and left 10, and the animation built below moves it to top 50 and left
		// 40.
		Host host = start("/action/move.xml", "", "<Text id=\"m\"><property name=\"top-position\">20</property><property name=\"left-position\">10</property></Text>");
		Animation move = RFAnimation.createAnimation(host.activity(), (RFWidget) MediaWidgetTest.object(host, "m"),
				Arrays.asList(new TagValue("top-position", "50"), new TagValue("left-position", "40")));
		Transformation at = new Transformation();
		float[] matrix = new float[9];
		// initialize gives the animated view as 10 by 10 inside a 320 by 470 parent;
		// getTransformation at time 0 samples the very first frame.
		move.initialize(10, 10, 320, 470);
		move.setDuration(100);
		move.getTransformation(0, at);
		at.getMatrix().getValues(matrix);
		// No translation on the first frame means the move starts from where the widget already
		// is, not from an offset.
		assertEquals(0f, matrix[Matrix.MTRANS_X], 0);
		assertEquals(0f, matrix[Matrix.MTRANS_Y], 0);
	}

	@Test
	public void refreshReevaluatesTheWidget() throws Exception {
		Host host = start("/action/refresh.xml", "", "<TextInput id=\"in\"><property name=\"height\">30</property></TextInput>"
				+ text("copy", "got [get:in(\"text\")]")
				+ button("b", "<refresh on=\"touch\"><property name=\"widget-id\">copy</property></refresh>"));
		// Typing changes the input, but copy keeps the text it evaluated when the page was built
		// until something re-evaluates it.
		host.type("Bob");
		assertEquals("got ", host.text("copy"));
		host.tap("b");
		assertEquals("got Bob", host.text("copy"));
	}

	@Test
	public void navigateExternalStartsTheBrowser() throws Exception {
		Host host = start("/action/navigate.xml", "", button("b", "<navigate on=\"touch\">"
				+ "<property name=\"navigation-type\">external</property><property name=\"to\">http://127.0.0.1/page.html</property></navigate>"));
		host.tap("b");
		// A single ACTION_VIEW for the exact address in host.outside shows navigate handed the
		// page off as a view intent instead of loading it itself.
		assertEquals(1, host.outside.size());
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
		assertEquals("http://127.0.0.1/page.html", host.outside.get(0).getDataString());
	}

	@Test
	public void functionRaisesACustomEventOnItsTarget() throws Exception {
		Host host = start("/action/function.xml", "",
				"<Text id=\"t\"><property name=\"text\">quiet</property><actions><modify on=\"flash\">"
				+ "<property name=\"widget-id\">t</property><values><property name=\"text\">flashed</property></values></modify></actions></Text>"
				+ button("b", "<function on=\"touch\"><property name=\"widget-id\">t</property>"
						+ "<property name=\"function-name\">raise-event</property><values><property name=\"event-name\">flash</property></values></function>"));
		// The function action raises the event flash on t, which fires t's own modify declared
		// with on set to flash.
		host.tap("b");
		assertEquals("flashed", host.text("t"));
	}

	@Test
	public void logWritesTheEventToTheDeviceLog() throws Exception {
		Host host = start("/action/log.xml", "", button("b", "<log on=\"touch\"><property name=\"event-name\">news.requested</property></log>"));
		host.tap("b");
		// The local entry is written at INFO under tag RFAction, with the event name as its
		// message.
		assertTrue(ShadowLog.getLogsForTag("RFAction").stream().anyMatch(l -> l.type == Log.INFO && l.msg.equals("news.requested")));
		// a remote batch that cannot be built (an event without a name) is dropped, and the queue starts again
		RFLogAction.logRemote(host.activity(), null);
		// Ten named events queued after the dropped batch must still produce log XML ending with
		// the closing LogActions tag.
		for (int i = 0; i < 10; i++)
			RFLogAction.logRemote(host.activity(), "e" + i);
		assertTrue(RFLogAction.createLogXMLString(host.activity(), false).endsWith("</LogActions>\n"));
	}

	@Test
	public void loadDatasourceLoadsTheProviderOnEveryTap() throws Exception {
		// p has auto-load off, so v shows its value only once the tap loads p; q takes its address
		// from p's empty next element.
		Host host = start("/action/load.xml",
				"<RFXMLDataProvider id=\"p\"><property name=\"auto-load\">NO</property>"
				+ "<property name=\"data\"><![CDATA[<r><v>one</v><next/></r>]]></property></RFXMLDataProvider>"
				+ "<RFXMLDataProvider id=\"q\"><property name=\"data-location\">[data:p(\"/r/next\")]</property></RFXMLDataProvider>",
				text("v", "value [data:p(\"/r/v\")]") + text("taps", "taps [session:loadTaps]")
				+ button("b", "<load_datasource on=\"touch\"><property name=\"datasource-id\">p</property></load_datasource>"
						+ "<set on=\"touch\"><values><property name=\"loadTaps\">[session:loadTaps]x</property></values></set>"));
		host.tap("b");
		assertEquals("value one", host.text("v"));
		// the inline load must leave the button answering taps
		host.tap("b");
		assertEquals("taps xx", host.text("taps"));
		// the provider chained to it with an empty address fails without holding later layouts back
		assertEquals(0, LoadView.getActionRefreshCount());
	}

	@Test
	public void alertShowsItsTitleAndMessage() throws Exception {
		Host host = start("/action/alert.xml", "", button("b", "<alert on=\"touch\"><property name=\"title\">Sorry</property>"
				+ "<property name=\"message\">Could not load</property></alert>"));
		host.tap("b");
		// The newest alert dialog recorded by Robolectric is the one the alert action showed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sorry", shadowOf(dialog).getTitle().toString());
		assertEquals("Could not load", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void setStoresASessionValueWhenItsConditionHolds() throws Exception {
		Host host = start("/action/set.xml", "", text("t", "user [session:setUser]")
				+ button("b", "<set on=\"touch\" if=\"'a' == 'a'\"><values><property name=\"setUser\">Ann</property></values></set>"));
		host.tap("b");
		assertEquals("user Ann", host.text("t"));
	}

	@Test
	public void createWidgetAddsTheConfiguredWidget() throws Exception {
		// b creates note under main, with text built from an app shortcode and a JavaScript eval
		// piped through to_upper; bad names a parent that does not exist.
		Host host = start("/action/create.xml", "", button("b", "<create_widget on=\"touch\">"
				+ "<property name=\"parent-widget-id\">main</property><property name=\"widget-config\"><![CDATA["
				+ "<Text id=\"note\"><property name=\"text\">on [app:device-type] [eval:js(\"'abc'\")->to_upper]</property></Text>]]></property></create_widget>")
				+ button("bad", "<create_widget on=\"touch\"><property name=\"parent-widget-id\">nosuch</property>"
						+ "<property name=\"widget-config\"><![CDATA[" + text("ghost", "ghost") + "]]></property></create_widget>"));
		host.tap("b");
		// The eval gives abc, to_upper turns it into ABC, and the device type reads android.
		assertEquals("on android ABC", host.text("note"));
		// under a parent that is not there, nothing is made
		host.tap("bad");
		assertNull(MediaWidgetTest.object(host, "ghost"));
	}

	@Test
	public void deleteWidgetRemovesIt() throws Exception {
		// The user page holds a single button, gone, that deletes user-widget; box loads that page
		// through its load-from address.
		String user = Host.serve("/action/delete-user.xml", "<rfapp><view><widgets>"
				+ button("gone", "<delete_widget on=\"touch\"><property name=\"widget-id\">user-widget</property></delete_widget>") + "</widgets></view></rfapp>");
		Host host = start("/action/delete.xml", "", text("note", "bye") + "<User id=\"box\"><property name=\"load-from\">" + user + "</property></User>"
				+ button("b", "<delete_widget on=\"touch\"><property name=\"widget-id\">note</property></delete_widget>")
				+ button("add", "<create_widget on=\"touch\"><property name=\"parent-widget-id\">main</property>"
						+ "<property name=\"widget-config\"><![CDATA[" + text("note", "again") + "]]></property></create_widget>"));
		host.tap("b");
		assertNull(host.view("note"));
		// a widget created again under the deleted id goes as well, and the others stay
		host.tap("add").tap("b");
		assertNull(host.view("note"));
		// The add button is still there with its label, so deleting note by id removed only note.
		assertEquals("add", host.text("add"));
		// user-widget is the user widget around the button
		WidgetTest.await(host, () -> host.view("gone") != null);
		host.tap("gone");
		// Tapping gone removes box, the User widget that loaded the page holding the button.
		assertNull(host.view("box"));
	}

	@Test
	public void actionsWithAFalseConditionDoNotRun() throws Exception {
		// All five actions share the condition 1 == 2; each assertion below checks that one of
		// them had no effect.
		String never = " on=\"touch\" if=\"1 == 2\"";
		Host host = start("/action/false.xml", "", text("keep", "kept") + text("t", "user [session:falseUser]")
				+ button("b", "<alert" + never + "><property name=\"message\">never</property></alert>"
						+ "<log" + never + "><property name=\"event-name\">never.logged</property></log>"
						+ "<create_widget" + never + "><property name=\"widget-config\"><![CDATA[<Text id=\"added\"/>]]></property></create_widget>"
						+ "<delete_widget" + never + "><property name=\"widget-id\">keep</property></delete_widget>"
						+ "<set" + never + "><values><property name=\"falseUser\">Ann</property></values></set>"));
		host.tap("b");
		assertNull(ShadowDialog.getLatestDialog());
		// No INFO entry under RFAction means the log action wrote nothing.
		assertTrue(ShadowLog.getLogsForTag("RFAction").stream().noneMatch(l -> l.type == Log.INFO));
		assertNull(host.view("added"));
		assertEquals("kept", host.text("keep"));
		assertEquals("user ", host.text("t"));
	}

	@Test
	public void anUnknownActionNameIsSkipped() throws Exception {
		// frobnicate matches no action and is skipped, while the set after it still runs.
		Host host = start("/action/unknown.xml", "", text("t", "user [session:unknownUser]")
				+ button("b", "<frobnicate on=\"touch\"><property name=\"message\">x</property></frobnicate>"
						+ "<set on=\"touch\"><values><property name=\"unknownUser\">Ann</property></values></set>"
						// an action whose condition does not parse is dropped, and the page is read on
						+ "<set on=\"touch\" if=\"[session:unknownUser\"><values><property name=\"unknownUser\">Bob</property></values></set>"));
		host.tap("b");
		// The text shows Ann and not Bob, so the third set, whose condition has an unclosed
		// bracket, never ran.
		assertEquals("user Ann", host.text("t"));
	}

	@Test
	public void aCheckboxTapTogglesItBeforeItsActionsRun() throws Exception {
		Host host = start("/action/checkbox.xml", "", text("t", "box [session:boxState]")
				+ "<Checkbox id=\"box\"><property name=\"width\">40</property><property name=\"height\">40</property>"
				+ "<actions><set on=\"touch\"><values><property name=\"boxState\">[form:box]</property></values></set></actions></Checkbox>");
		// The tap checks the box before set reads [form:box], so the session holds YES; the second
		// tap unchecks it and gives NO.
		host.tap("box");
		assertEquals("box YES", host.text("t"));
		host.tap("box");
		assertEquals("box NO", host.text("t"));
	}

	@Test
	public void aTapInAScrollingLayoutRunsTheNearestAncestorsTouchActions() throws Exception {
		// inner scrolls vertically, holds three Text children within a height of 60, and is the
		// only widget with touch actions.
		Host host = start("/action/ancestor.xml", "", text("t", "untouched")
				+ "<VerticalLayout id=\"inner\"><property name=\"height\">60</property><property name=\"enable-vertical-scroll\">YES</property>"
				+ "<widgets>" + text("child", "tap me") + text("child2", "more") + text("child3", "more") + "</widgets>"
				+ "<actions><modify on=\"touch\"><property name=\"widget-id\">t</property><values><property name=\"text\">touched</property></values></modify></actions>"
				+ "</VerticalLayout>");
		// child has no actions of its own, so the tap runs inner's modify on t even though inner
		// scrolls.
		host.tap("child");
		assertEquals("touched", host.text("t"));
	}
}
