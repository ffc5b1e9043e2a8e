/*
 * Checks where RFML layout widgets put their children by building small pages through
 * WidgetTest.page and reading the window position of each Android view. Sizes in the markup are
 * virtual units, so expected values pass through w and h before they are compared, with a
 * tolerance of 2 pixels for rounding. The helpers work together: page wraps the widget markup, box
 * makes a coloured 50 by 60 view, and x and y read window coordinates so that views under
 * different parents can be compared. The scroll tests drive Host.drag and WidgetTest.finger and
 * then read the positions again.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.dalrilio.viz.views.RFFloatLayout;
import com.dalrilio.viz.widgets.CGSize;

/** The layout rules of RFLayoutWidget, read from where the Android views ended up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutTest {

	/**
	 * Prefixes every path with "layout-" and passes an empty second argument, where the late-image
	 * test instead passes WidgetTest.NUMBERS.
	 */
	static Host page(String path, String widgets) throws Exception {
		return WidgetTest.page("layout-" + path, "", widgets);
	}

	/**
	 * Every box is 50 virtual units wide and 60 high. The extra markup goes after those defaults,
	 * which is how the float box below repeats width with a value of 10.
	 */
	static String box(String id, String more) {
		return "<view id=\"" + id + "\"><property name=\"width\">50</property><property name=\"height\">60</property>"
				+ "<property name=\"background-color\">#FF8800</property>" + more + "</view>";
	}

	/**
	 * Uses window coordinates rather than getLeft, so views with different parents, such as a
	 * child and the layout that holds it, compare directly. y reads the other half of the same
	 * pair.
	 */
	static int x(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[0];
	}

	static int y(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[1];
	}

	/**
	 * Converts a virtual width to device pixels. The assertions then allow 2 pixels either way for
	 * rounding.
	 */
	static float w(float virtual) {
		return CGSize.widthToDevice(virtual);
	}

	static float h(float virtual) {
		return CGSize.heightToDevice(virtual);
	}

	@Test
	public void verticalFlowStacksChildrenInsidePaddingWithTheDefaultGapOrTheirMargin() throws Exception {
		// Padding 10 puts a at (10, 10). Each later box starts 10 below the previous bottom plus
		// its own top margin. So b sits at 10+60+10+5 = 85, and c, whose margin is 0, sits at
		// 85+60+10 = 155. c's left margin of 20 adds to the padding, giving x = 30.
		Host host = page("vertical", "<VerticalLayout id=\"root\"><property name=\"width\">100%</property><property name=\"height\">100%</property>"
				+ "<property name=\"padding\">10</property><widgets>" + box("a", "") + box("b", "<property name=\"top-margin\">5</property>")
				+ box("c", "<property name=\"left-margin\">20</property><property name=\"top-margin\">0</property>") + "</widgets></VerticalLayout>");
		View a = host.view("a"), b = host.view("b"), c = host.view("c");
		assertEquals(w(10), x(a), 2);
		assertEquals(h(10), y(a), 2);
		assertEquals(h(10 + 60 + 10 + 5), y(b), 2);
		// b's top margin must not shift it sideways.
		assertEquals(x(a), x(b));
		assertEquals(w(30), x(c), 2);
		assertEquals(h(10 + 60 + 10 + 5 + 60 + 10), y(c), 2);
	}

	@Test
	public void horizontalLayoutSharesItsWidthAmongChildrenWithoutOne() throws Exception {
		// row is 200 wide and holds two Text children that set no width, so each gets half and b
		// starts 100 after a. row2's boxes keep their own width of 50 and sit edge to edge,
		// without the 10-unit gap the vertical layout adds.
		Host host = page("horizontal", "<HorizontalLayout id=\"row\"><property name=\"width\">200</property><property name=\"height\">30</property><widgets>"
				+ "<Text id=\"a\"><property name=\"text\">A</property></Text><Text id=\"b\"><property name=\"text\">B</property></Text></widgets></HorizontalLayout>"
				+ "<RFHorizontalLayoutWidget id=\"row2\"><widgets>" + box("c", "") + box("d", "") + "</widgets></RFHorizontalLayoutWidget>");
		View a = host.view("a"), b = host.view("b");
		assertEquals(y(a), y(b));
		assertEquals(w(100), x(b) - x(a), 2);
		assertEquals(y(host.view("c")), y(host.view("d")));
		assertEquals(w(50), x(host.view("d")) - x(host.view("c")), 2);
	}

	@Test
	public void absoluteChildrenSitAtTheirPositionAndFloatChildrenOnTheFloatLayer() throws Exception {
		// abs is placed 40 across and 30 down from frame's own corner and leaves flow at frame's
		// left edge. fl is marked float, so it becomes a child of an RFFloatLayout instead of
		// frame.
		Host host = page("absolute", "<Layout id=\"frame\"><property name=\"width\">150</property><property name=\"height\">100</property><widgets>"
				+ box("flow", "") + box("abs", "<property name=\"layout-type\">absolute</property><property name=\"left-position\">40</property>"
						+ "<property name=\"top-position\">30</property>")
				+ box("fl", "<property name=\"layout-type\">float</property><property name=\"width\">10</property>") + "</widgets></Layout>");
		View frame = host.view("frame"), abs = host.view("abs");
		assertEquals(w(40), x(abs) - x(frame), 2);
		assertEquals(h(30), y(abs) - y(frame), 2);
		assertEquals(x(frame), x(host.view("flow")));
		assertTrue(host.view("fl").getParent() instanceof RFFloatLayout);
	}

	@Test
	public void contentTallerThanItsLayoutScrollsByDragAndFlingAndFittingContentDoesNot() throws Exception {
		// tall holds 60+10+60 = 130 units in a height of 80, and wide holds four 50-wide boxes in
		// a width of 100, so both can scroll. fits holds one 60-high box in 80 and must not
		// scroll.
		Host host = page("scroll", "<VerticalLayout id=\"tall\"><property name=\"width\">100</property><property name=\"height\">80</property><widgets>"
				+ box("s1", "") + box("s2", "") + "</widgets></VerticalLayout>"
				+ "<VerticalLayout id=\"fits\"><property name=\"width\">100</property><property name=\"height\">80</property><widgets>"
				+ box("f1", "") + "</widgets></VerticalLayout>"
				+ "<RFHorizontalLayoutWidget id=\"wide\"><property name=\"width\">100</property><property name=\"height\">70</property><widgets>"
				+ box("w1", "") + box("w2", "") + box("w3", "") + box("w4", "") + "</widgets></RFHorizontalLayoutWidget>");
		View tall = host.view("tall"), s1 = host.view("s1"), s2 = host.view("s2");
		// left is 10 pixels inside tall, so every drag starts on tall's content. top records where
		// s1 rests, so later steps can check it returns there.
		int top = y(s1), left = x(tall) + 10;
		// A 25-pixel upward drag with the long last argument moves s1 up by exactly those 25
		// pixels.
		host.drag(left, y(tall) + 60, left, y(tall) + 35, 600);
		assertEquals(top - 25, y(s1), 2);
		// A 40-pixel drag from the same start with the short last argument leaves s2's bottom on
		// tall's bottom, which is as far as the content can go.
		host.drag(left, y(tall) + 60, left, y(tall) + 20, 20);
		assertEquals(y(tall) + tall.getHeight(), y(s2) + s2.getHeight(), 2);
		// Dragging back down by 40 stops at the top rather than pulling s1 below where it rests.
		host.drag(left, y(tall) + 20, left, y(tall) + 60, 20);
		assertEquals(top, y(s1));
		// Four points 10 pixels apart make an upward flick. After two frames, a 40-pixel downward
		// drag still brings s1 back to top.
		WidgetTest.finger(host, 5, left, y(tall) + 70, left, y(tall) + 60, left, y(tall) + 50, left, y(tall) + 40);
		WidgetTest.frames(2);
		host.drag(left, y(tall) + 20, left, y(tall) + 60, 40);
		assertEquals(top, y(s1));
		View wide = host.view("wide"), w4 = host.view("w4");
		// A leftward drag of 40 leaves w4's right edge on wide's right edge, so horizontal content
		// also scrolls to its end.
		host.drag(x(wide) + 80, y(wide) + 30, x(wide) + 40, y(wide) + 30, 20);
		assertEquals(x(wide) + wide.getWidth(), x(w4) + w4.getWidth(), 2);
		View f1 = host.view("f1");
		int fitTop = y(f1);
		// Content that fits stays where it is, even after a slow 40-pixel drag.
		host.drag(x(f1) + 10, fitTop + 50, x(f1) + 10, fitTop + 10, 600);
		assertEquals(fitTop, y(f1));
	}

	@Test
	public void aDragInsideANestedLayoutScrollsItByTheChildrenThatCountForItsSize() throws Exception {
		// inner's wide child sets include-in-parent-autosize to NO, so its width of 300 does not
		// count toward inner's size. tall's height of 200 does count, so inner can scroll down.
		// outer also overflows, holding 80+10+60 = 150 in 100.
		Host host = page("nested", "<VerticalLayout id=\"outer\"><property name=\"width\">200</property><property name=\"height\">100</property><widgets>"
				+ "<VerticalLayout id=\"inner\"><property name=\"width\">100</property><property name=\"height\">80</property><widgets>"
				+ box("wide", "<property name=\"width\">300</property><property name=\"height\">10</property><property name=\"include-in-parent-autosize\">NO</property>")
				+ box("tall", "<property name=\"height\">200</property><property name=\"include-in-parent-autosize\">YES</property>")
				+ "</widgets></VerticalLayout>" + box("below", "") + "</widgets></VerticalLayout>");
		View inner = host.view("inner"), tall = host.view("tall");
		int innerTop = y(inner), tallTop = y(tall), left = x(inner) + 20;
		// A 50-pixel upward drag inside inner must move tall by 50 and leave inner where it was,
		// so outer has not scrolled.
		host.drag(left, innerTop + 70, left, innerTop + 20, 600);
		assertEquals(innerTop, y(inner));
		assertEquals(tallTop - 50, y(tall), 2);
	}

	@Test
	public void anImageThatLoadsLateMovesTheWidgetsBelowItEvenPastARepeater() throws Exception {
		// Serves a 40 by 40 red PNG under a URL that the Image widget loads after the page is
		// first laid out.
		String url = Host.serve("/layout/tall.png", "image/png", WidgetTest.png(40, 40, Color.RED));
		Host host = WidgetTest.page("layout-late", WidgetTest.NUMBERS, "<Image id=\"pic\"><property name=\"image\">" + url + "</property></Image>"
				+ "<Repeater id=\"list\"><property name=\"row-data-id\">nums</property><property name=\"row-data-path\">/l/n</property>"
				+ "<property name=\"item-height\">20</property><property name=\"height\">60</property>"
				+ "<widgets><Text><property name=\"text\">[data:row(\".\")]</property></Text></widgets></Repeater>"
				+ box("below", ""));
		// Waits until the image has a drawable and has pushed the repeater below 40 virtual units,
		// because the layout only changes after the load.
		WidgetTest.await(host, () -> ((ImageView) host.view("pic")).getDrawable() != null && y(host.view("list")) > h(40));
		View list = host.view("list");
		// below must keep the usual 10-unit gap under the repeater's new bottom, which shows the
		// move was carried past the repeater.
		assertEquals(y(list) + list.getHeight() + h(10), y(host.view("below")), 2);
	}
}
