/*
 * Tests each widget kind by serving a small page over HTTP through Host, starting it under
 * Robolectric with native graphics, and reading back the Android views it made: their sizes,
 * colours, drawn pixels and texts. The page helper wraps the data providers and widgets in one
 * white view. The shared data CATALOG and NUMBERS feed repeaters, selectors and galleries. Touches
 * go through Host.tap, drag and type, or through finger for raw events that run no posted task,
 * after which frames steps the main looper 16 ms at a time. await settles repeatedly to let
 * network work finish, and px or CGSize turns page units into device pixels for size checks.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrilio.viz.views.RFCheckbox;
import com.dalrilio.viz.views.RFSelector;
import com.dalrilio.viz.views.RFSimpleFrame;
import com.dalrilio.viz.views.RFView;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFSelectorWidget;

/** Each widget type started from RFML in BrariVel, read back from the Android views it made. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	/**
	 * Holds two lists in one document. Three item titles feed the repeater grids, and two colours
	 * feed a selector, whose name and code become its item text and item value.
	 */
	static final String CATALOG = "<datasources><RFXMLDataProvider id=\"catalog\"><property name=\"data\"><![CDATA["
			+ "<catalog><item><title>Red kite</title></item><item><title>Osprey</title></item><item><title>Heron</title></item>"
			+ "<color><name>Red</name><code>#FF0000</code></color><color><name>Blue</name><code>#0000FF</code></color></catalog>"
			+ "]]></property></RFXMLDataProvider></datasources>";

	/** Serves a page of these data providers and widgets at its own path and starts it. */
	static Host page(String path, String datasources, String widgets) throws Exception {
		// The page is a single view with a white background-color, with the data sources placed
		// ahead of the widgets element.
		String url = Host.serve("/widget/" + path + ".xml", "<rfapp><view><property name=\"background-color\">#FFFFFF</property>"
				+ datasources + "<widgets>" + widgets + "</widgets></view></rfapp>");
		return new Host().start(Host.extras(url));
	}

	/**
	 * Builds a solid-colour PNG in memory, so a served image has a known size and a known pixel
	 * colour to check. The quality argument has no effect on lossless PNG.
	 */
	static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Settles again until the condition holds: a request waits up to a second in the network queue. */
	static void await(Host host, BooleanSupplier done) {
		// The condition is checked before each settle and the loop stops after ten tries. A
		// condition that never holds therefore ends quietly, and the test's own assertion reports
		// the failure.
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++)
			host.settle();
	}

	/**
	 * Converts a width in page units to device pixels, truncating the result, which is why size
	 * checks allow a delta of 1.
	 */
	static int px(float virtual) {
		return (int) CGSize.widthToDevice(virtual);
	}

	@Test
	public void textShowsItsFontColourAlignmentAndWraps() throws Exception {
		// Three texts: a styled one; a long one squeezed to width 60 so that it must wrap; and a
		// one-word text at the same width, which gives the one-line height.
		Host host = page("text", "", "<Text id=\"t\"><property name=\"text\">Hello</property>"
				+ "<property name=\"font\">Helvetica-Bold:20</property><property name=\"color\">#336699</property>"
				+ "<property name=\"justification\">center</property></Text>"
				+ "<Text id=\"w\"><property name=\"text\">one two three four five six seven</property><property name=\"width\">60</property></Text>"
				+ "<Text id=\"one\"><property name=\"text\">one</property><property name=\"width\">60</property></Text>");
		TextView t = (TextView) host.view("t");
		assertEquals("Hello", host.text("t"));
		assertEquals(0xFF336699, t.getCurrentTextColor());
		assertEquals(Typeface.BOLD, t.getTypeface().getStyle());
		// Helvetica-Bold:20 gives the bold style and size 20 scaled by display density, for
		// example 40 px at density 2.
		assertEquals(20 * t.getResources().getDisplayMetrics().density, t.getTextSize(), 0.01);
		assertEquals(Gravity.CENTER, t.getGravity());
		// More than twice the one-line height means the long text wrapped onto at least three
		// lines.
		assertTrue(host.view("w").getHeight() > 2 * host.view("one").getHeight());
		assertEquals(px(60), host.view("w").getWidth(), 1);
	}

	/**
	 * Renders the view into a bitmap of its own laid-out size, so sameAs holds only if both the
	 * sizes and every pixel match. A view of zero width or height makes createBitmap throw.
	 */
	static Bitmap drawn(View v) {
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void textDrawsAtMostItsMaxLines() throws Exception {
		// The shared prefix opens the text property and each widget closes it, some after adding
		// more words. The four texts therefore differ only in how much of "alpha beta gamma delta
		// epsilon" they hold.
		String text = "<property name=\"width\">80</property><property name=\"text\">alpha beta";
		Host host = page("maxlines", "", "<Text id=\"one\"><property name=\"max-lines\">1</property>" + text + " gamma delta epsilon</property></Text>"
				+ "<Text id=\"two\"><property name=\"max-lines\">2</property>" + text + " gamma delta epsilon</property></Text>"
				+ "<Text id=\"first\">" + text + "</property></Text><Text id=\"firstTwo\">" + text + " gamma</property></Text>");
		// A text cut to one line must draw pixel for pixel like a text holding only "alpha beta"
		// at width 80. Two lines must likewise match "alpha beta gamma".
		assertTrue(drawn(host.view("one")).sameAs(drawn(host.view("first"))));
		assertTrue(drawn(host.view("two")).sameAs(drawn(host.view("firstTwo"))));
	}

	@Test
	public void aBadFontAfterTheTextLeavesTheTextDrawnInTheFontSoFar() throws Exception {
		// The size in Helvetica:big is not a number. The assertion requires the widget to draw
		// exactly like a plain Hello, so the bad font changes nothing already drawn.
		Host host = page("badfont", "", "<Text id=\"bad\"><property name=\"text\">Hello</property><property name=\"font\">Helvetica:big</property></Text>"
				+ "<Text id=\"plain\"><property name=\"text\">Hello</property></Text>");
		assertTrue(drawn(host.view("bad")).sameAs(drawn(host.view("plain"))));
	}

	@Test
	public void imageFromHttpScalesAndTakesItsAlpha() throws Exception {
		String url = Host.serve("/widget/red.png", "image/png", png(40, 20, Color.RED));
		// a gets the served image at alpha 0.5, and b is stretched to 100 by 100. gone asks for a
		// device image that does not exist, and its image-not-found action writes into note.
		Host host = page("image", "", "<Image id=\"a\"><property name=\"image\">" + url + "</property>"
				+ "<property name=\"alpha\">0.5</property></Image>"
				+ "<Image id=\"b\"><property name=\"image\">" + url + "</property><property name=\"allow-stretch\">YES</property>"
				+ "<property name=\"width\">100</property><property name=\"height\">100</property></Image>"
				+ "<Image id=\"gone\"><property name=\"image\">device://nosuch.png</property>"
				+ "<actions><modify on=\"image-not-found\"><property name=\"widget-id\">note</property>"
				+ "<values><property name=\"text\">not found</property></values></modify></actions></Image>"
				+ "<Text id=\"note\"><property name=\"text\">-</property></Text>");
		// The pictures come through the network queue, so the test settles until both image views
		// have a drawable.
		await(host, () -> ((ImageView) host.view("a")).getDrawable() != null && ((ImageView) host.view("b")).getDrawable() != null);
		ImageView a = (ImageView) host.view("a");
		Bitmap bitmap = ((BitmapDrawable) a.getDrawable()).getBitmap();
		// 40 is the served picture's width, so the drawable holds the served bitmap at its own
		// size.
		assertEquals(40, bitmap.getWidth());
		assertEquals(Color.RED, bitmap.getPixel(5, 5));
		// Alpha 0.5 becomes 127 of 255: 0.5 × 255 is 127.5, cut down to the whole number.
		assertEquals(127, a.getImageAlpha());
		// Without allow-stretch the image fills its box by cropping; with allow-stretch YES, b
		// uses FIT_XY.
		assertEquals(ImageView.ScaleType.CENTER_CROP, a.getScaleType());
		assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) host.view("b")).getScaleType());
		assertEquals(px(100), host.view("b").getWidth(), 1);
		assertEquals("not found", host.text("note"));
	}

	@Test
	public void imagesFromOneServerAllLoadWhenSomeFindTheirPictureCachedOnArrival() throws Exception {
		// Four addresses for one picture, each differing only by one punctuation character in the
		// query, plus two other pictures. Every image view must still end up with a drawable.
		String url = Host.serve("/widget/shared.png", "image/png", png(10, 10, Color.RED)), widgets = "";
		String[] addresses = { url + "?a=1", url + "?a-1", url + "?a.1", url + "?a_1",
				Host.serve("/widget/more1.png", "image/png", png(10, 10, Color.BLUE)), Host.serve("/widget/more2.png", "image/png", png(10, 10, Color.BLUE)) };
		for (int i = 0; i < addresses.length; i++)
			widgets += "<Image id=\"i" + i + "\"><property name=\"image\">" + addresses[i] + "</property></Image>";
		Host host = page("cached", "", widgets);
		// The test waits on the two pictures from other paths and then checks all six, so a load
		// of the shared picture that got dropped fails the loop below.
		await(host, () -> ((ImageView) host.view("i5")).getDrawable() != null && ((ImageView) host.view("i4")).getDrawable() != null);
		for (int i = 0; i < addresses.length; i++)
			assertNotNull(((ImageView) host.view("i" + i)).getDrawable());
	}

	@Test
	public void imageShowsASpinnerWhileItLoads() throws Exception {
		byte[] body = png(30, 30, Color.BLUE);
		// A server on a free loopback port with a backlog of one. It lets the test hold the image
		// answer back until the spinner has been checked.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		CountDownLatch answer = new CountDownLatch(1);
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads and discards request header lines up to the blank line that ends them.
				while (!in.readLine().isEmpty())
					;
				// Blocks until the test has seen the spinner, so the image cannot arrive before
				// the first check.
				answer.await();
				OutputStream out = socket.getOutputStream();
				// Sends an HTTP/1.0 status line and headers with a Content-Length, then the body.
				// Leaving the try block closes the socket and ends the answer.
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
				out.write(body);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// hide-loading-indicator NO asks for the spinner, and the 100 by 100 size gives the widget
		// a box while nothing has loaded yet.
		Host host = page("spinner", "", "<Image id=\"slow\"><property name=\"hide-loading-indicator\">NO</property>"
				+ "<property name=\"width\">100</property><property name=\"height\">100</property>"
				+ "<property name=\"image\">http://127.0.0.1:" + server.getLocalPort() + "/slow.png</property></Image>");
		View loading = host.view("slow");
		// While the image loads, the id finds a frame whose second child is the ProgressBar.
		assertTrue(loading instanceof RFSimpleFrame);
		assertTrue(((RFSimpleFrame) loading).getChildAt(1) instanceof ProgressBar);
		answer.countDown();
		// Once the image loads the frame is replaced, so the id finds the ImageView itself.
		await(host, () -> host.view("slow") instanceof ImageView);
		server.close();
		ImageView loaded = (ImageView) host.view("slow");
		assertEquals(30, ((BitmapDrawable) loaded.getDrawable()).getBitmap().getWidth());
	}

	/** A failed download drops its spinner and runs image-not-found, unless another image was asked for meanwhile. */
	@Test
	public void imageThatFailsToLoadDropsItsSpinnerAndReportsItUnlessReplaced() throws Exception {
		String url = Host.serve("/widget/instead.png", "image/png", png(10, 10, Color.RED));
		// notFound stops inside the widget-id property, so each use appends a target id and then
		// closes the property and the modify.
		String notFound = "<modify on=\"image-not-found\"><values><property name=\"text\">not found</property></values><property name=\"widget-id\">";
		// gone shows its spinner and then fails. swap fails too, but its load action has already
		// asked for the served picture, so its failure must not report. missing asks the live
		// server for a path it never served, and must report into lost.
		Host host = page("failed", "", "<Text id=\"note\"><property name=\"text\">-</property></Text><Text id=\"lost\"><property name=\"text\">-</property></Text>"
				+ "<Image id=\"gone\"><property name=\"hide-loading-indicator\">NO</property><property name=\"image\">http://127.0.0.1:9/gone.png</property></Image>"
				+ "<Image id=\"swap\"><property name=\"image\">http://127.0.0.1:9/swap.png</property><actions><modify on=\"load\">"
				+ "<property name=\"widget-id\">swap</property><values><property name=\"image\">" + url + "</property></values></modify>"
				+ notFound + "note</property></modify></actions></Image>"
				+ "<Image id=\"missing\"><property name=\"image\">" + url.replace("instead", "none") + "</property><actions>" + notFound + "lost</property></modify></actions></Image>");
		await(host, () -> host.view("gone") instanceof ImageView && ((ImageView) host.view("swap")).getDrawable() != null && "not found".equals(host.text("lost")));
		// The spinner frame has been replaced by a bare ImageView, so the failed load dropped its
		// spinner.
		assertTrue(host.view("gone") instanceof ImageView);
		assertNotNull(((ImageView) host.view("swap")).getDrawable());
		// note still shows "-" because swap had been given a newer image before its first one
		// failed.
		assertEquals("-", host.text("note"));
		assertEquals("not found", host.text("lost"));
	}

	@Test
	public void buttonShowsItsLabelAndATapRunsItsActionsUnlessDisabled() throws Exception {
		// Both buttons get the same touch action, so only the enabled flag tells them apart.
		String setNote = "<actions><modify on=\"touch\"><property name=\"widget-id\">note</property>"
				+ "<values><property name=\"text\">pressed</property></values></modify></actions>";
		Host host = page("button", "", "<Button id=\"off\"><property name=\"text\">Off</property><property name=\"enabled\">NO</property>"
				+ setNote + "</Button><Button id=\"on\"><property name=\"text\">Press</property>" + setNote + "</Button>"
				+ "<Text id=\"note\"><property name=\"text\">-</property></Text>");
		assertEquals("Press", host.text("on"));
		assertFalse(host.view("off").isEnabled());
		// Tapping the disabled button must leave note unchanged.
		host.tap("off");
		assertEquals("-", host.text("note"));
		host.tap("on");
		assertEquals("pressed", host.text("note"));
	}

	@Test
	public void checkboxTapTogglesItAndItsFormValue() throws Exception {
		Host host = page("checkbox", "", "<Checkbox id=\"news\"><property name=\"text\">News</property><property name=\"selected\">NO</property>"
				+ "<actions><modify on=\"did-select\"><property name=\"widget-id\">note</property>"
				+ "<values><property name=\"text\">[form:news]</property></values></modify></actions></Checkbox>"
				+ "<Text id=\"note\"><property name=\"text\">-</property></Text>");
		RFCheckbox box = (RFCheckbox) host.view("news");
		assertEquals(32 + 4, box.getHeight(), 1);
		assertFalse(box.isChecked());
		host.tap("news");
		assertTrue(box.isChecked());
		// [form:news] reads the checkbox's form value, which is YES right after the tap selected
		// it.
		assertEquals("YES", host.text("note"));
		host.tap("news");
		assertFalse(box.isChecked());
	}

	@Test
	public void textInputTypingChangesItsFormValueAndKeepsItsKeyboardSettings() throws Exception {
		Host host = page("input", "", "<TextInput id=\"name\"><property name=\"placeholder-text\">Your name</property>"
				+ "<property name=\"width\">200</property>"
				+ "<actions><modify on=\"text-changed\"><property name=\"widget-id\">echo</property>"
				+ "<values><property name=\"text\">Hi [form:name]</property></values></modify></actions></TextInput>"
				+ "<TextInput id=\"pin\"><property name=\"keyboard-type\">number</property></TextInput>"
				+ "<TextInput id=\"pw\"><property name=\"text\">secret</property><property name=\"protected\">YES</property></TextInput>"
				+ "<TextInput id=\"mail\"><property name=\"keyboard-type\">email</property></TextInput>"
				+ "<Text id=\"echo\"><property name=\"text\">-</property></Text>");
		EditText name = (EditText) host.view("name");
		assertEquals("Your name", name.getHint().toString());
		// The test sets no focus here, and the assertions show the typing lands in name.
		host.type("Ann");
		assertEquals("Ann", host.text("name"));
		// text-changed rebuilds echo from "Hi " plus the current form value.
		assertEquals("Hi Ann", host.text("echo"));
		int oneLine = name.getHeight();
		host.type(" and her friends from the other side of the river");
		// A growing height shows the long text wraps onto more lines inside the input.
		assertTrue(name.getHeight() > oneLine);
		assertTrue(((EditText) host.view("pin")).getKeyListener() instanceof DigitsKeyListener);
		assertTrue(((EditText) host.view("pw")).getTransformationMethod() instanceof PasswordTransformationMethod);
		// protected YES gives the password variation with suggestions turned off.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
				((EditText) host.view("pw")).getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) host.view("mail")).getInputType());
	}

	@Test
	public void textInputKeepsWhatWasTypedWhenThePageComesBackAndTakesTypingInARepeaterRow() throws Exception {
		// name starts with Ann. The repeater rows are inputs whose text comes from each number
		// row.
		Host host = page("retain", NUMBERS, "<TextInput id=\"name\"><property name=\"text\">Ann</property></TextInput>"
				+ "<Repeater id=\"list\"><property name=\"row-data-id\">nums</property><property name=\"row-data-path\">/l/n</property>"
				+ "<property name=\"item-height\">40</property><property name=\"height\">80</property>"
				+ "<widgets><TextInput><property name=\"text\">[data:row(\".\")]</property></TextInput></widgets></Repeater>");
		host.type(" Lee");
		// Runs the first activity through pause, stop, restart, start and resume; the typed " Lee"
		// must still be there afterwards.
		host.stack.get(0).pause().stop().restart().start().resume();
		// Lets posted work from the lifecycle calls run before the check.
		host.settle();
		assertEquals("Ann Lee", host.text("name"));
		// The repeater's first child is the row built from row zero.
		View row = ((ViewGroup) host.view("list")).getChildAt(0);
		row.requestFocus();
		host.type("!");
		// Typing appends to the row's existing text, so zero becomes zero!.
		assertEquals("zero!", Host.text(row));
	}

	@Test
	public void selectorChoiceSetsIndexTextAndValueAndRunsItemSelected() throws Exception {
		Host host = page("selector", CATALOG, "<Selector id=\"color\"><property name=\"row-data-id\">catalog</property>"
				+ "<property name=\"row-data-path\">/catalog/color</property><property name=\"width\">100</property><property name=\"height\">30</property>"
				+ "<property name=\"item-text\">[data:row(\"name\")]</property><property name=\"item-value\">[data:row(\"code\")]</property>"
				+ "<actions><modify on=\"item-selected\"><property name=\"widget-id\">swatch</property>"
				+ "<values><property name=\"background-color\">[get:color(\"selected-item-value\")]</property></values></modify></actions></Selector>"
				+ "<Selector id=\"size\"><property name=\"row-data-id\">catalog</property><property name=\"item-text\">\"Small\" \"Large\"</property></Selector>"
				+ "<view id=\"swatch\"><property name=\"width\">20</property><property name=\"height\">20</property></view>");
		// Color's item text and value arrays are built from the two color rows in order: Red and
		// Blue, then #FF0000 and #0000FF.
		RFSelectorWidget color = (RFSelectorWidget) ((RFSelector) host.view("color")).getWidget();
		assertEquals("Red", color.getItemText()[0]);
		assertEquals("#0000FF", color.getItemValue()[1]);
		// size has no row-data-path; its item-text of quoted words makes the items Small and
		// Large.
		assertEquals("Large", ((RFSelectorWidget) ((RFSelector) host.view("size")).getWidget()).getItemText()[1]);
		// The tap opens the selector's dialog, and choose picks entry 1, Blue.
		host.tap("color").choose(1);
		assertEquals(1, ((RFSelector) host.view("color")).getSelectedItemPosition());
		// The form value is the item text, Blue, not the item value #0000FF.
		assertEquals("Blue", color.getFormValue());
		// The selector's first child holds the row that now shows the choice, and that row must
		// have been laid out.
		View row = ((ViewGroup) ((ViewGroup) host.view("color")).getChildAt(0)).getChildAt(0);
		assertEquals("Blue", Host.text(row));
		assertTrue(row.getWidth() > 0);
		// item-selected set swatch's background to the selected item value #0000FF, which reads
		// back as opaque blue.
		assertEquals(0xFF0000FF, ((ColorDrawable) host.view("swatch").getBackground()).getColor());
	}

	/**
	 * Eight rows, zero to seven, each spelled out as its own index. A shown text therefore tells
	 * the row index directly.
	 */
	static final String NUMBERS = "<datasources><RFXMLDataProvider id=\"nums\"><property name=\"data\"><![CDATA["
			+ "<l><n>zero</n><n>one</n><n>two</n><n>three</n><n>four</n><n>five</n><n>six</n><n>seven</n></l>"
			+ "]]></property></RFXMLDataProvider></datasources>";

	/** The texts of the rows or pages whose top edge's middle lies inside the list's view, in order. */
	static List<String> shown(View list) {
		// box gets the list's window position and at gets each child's. The child's x is then
		// moved to its middle.
		int[] box = new int[2], at = new int[2];
		list.getLocationInWindow(box);
		// The key is y × 10000 + x; for example, a child at (30, 200) gets 2000030. This sorts
		// rows top to bottom and cells in a row left to right, as long as x stays under 10000.
		TreeMap<Integer, String> texts = new TreeMap<>();
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			View child = ((ViewGroup) list).getChildAt(i);
			child.getLocationInWindow(at);
			at[0] += child.getWidth() / 2;
			// Only visible children with text whose top-middle point lies inside the list's
			// rectangle are counted, so rows scrolled out of view are left out.
			if (child.getVisibility() == View.VISIBLE && Host.text(child) != null && at[0] >= box[0] && at[1] >= box[1]
					&& at[0] < box[0] + list.getWidth() && at[1] < box[1] + list.getHeight())
				texts.put(at[1] * 10000 + at[0], Host.text(child));
		}
		return new ArrayList<>(texts.values());
	}

	/** The row or cell of the list that shows this text. */
	static View cell(View list, String text) {
		// Looks only at direct children and returns the first whose text is exactly this, or null
		// if none is.
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++)
			if (text.equals(Host.text(((ViewGroup) list).getChildAt(i))))
				return ((ViewGroup) list).getChildAt(i);
		return null;
	}

	/**
	 * A finger down at the first point, moved through the next ones and lifted at the last, ms apart,
	 * running no posted task; a single point only puts it down.
	 */
	static void finger(Host host, long ms, int... xy) {
		// Events go to the window's root view, so they are routed to the list the way a real touch
		// would be.
		View root = host.activity().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Point k is stamped t + ms × k; with ms 5 and four points that gives 0, 5, 10 and 15. The
		// first point is DOWN, the last is UP and the rest are MOVE. With a single point the index
		// is both the first and the last, and DOWN wins.
		for (int i = 0; i < xy.length; i += 2)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 2, i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
	}

	/** Runs up to n posted tasks, a 16 ms frame apart, as Host.drag does after a fling. */
	static void frames(int n) {
		// The main looper's shadow runs posted tasks only when asked, which lets the test count
		// frames.
		org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
		// Stops early once no task is waiting, so n is only an upper bound.
		for (int i = 0; i < n && !looper.isIdle(); i++) {
			looper.runOneTask();
			// Moving the clock 16 ms after each task lets time-based scrolling advance as it would
			// between frames.
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
		}
	}

	/**
	 * Builds a button whose id is also its label. A touch calls the named function on the list
	 * with one named value, such as goto-row with row-index 5.
	 */
	static String goTo(String id, String list, String function, String valueName, int value) {
		return "<Button id=\"" + id + "\"><property name=\"text\">" + id + "</property><actions><function on=\"touch\">"
				+ "<property name=\"widget-id\">" + list + "</property><property name=\"function-name\">" + function + "</property>"
				+ "<values><property name=\"" + valueName + "\">" + value + "</property></values></function></actions></Button>";
	}

	@Test
	public void repeaterShowsRowsBetweenHeaderAndFooterAndAnswersTouchDragAndGotoRow() throws Exception {
		Host host = page("repeater", NUMBERS, "<Repeater id=\"list\"><property name=\"row-data-id\">nums</property>"
				+ "<property name=\"row-data-path\">/l/n</property><property name=\"item-height\">40</property>"
				+ "<property name=\"width\">100%</property><property name=\"height\">120</property><property name=\"highlight-row-on-touch\">YES</property>"
				+ "<widgets area=\"header\"><Text id=\"head\"><property name=\"text\">Numbers</property></Text></widgets>"
				+ "<widgets area=\"footer\"><Text id=\"foot\"><property name=\"text\">End</property></Text></widgets>"
				+ "<widgets><Text><property name=\"text\">[data:row(\".\")]</property></Text></widgets>"
				+ "<actions><modify on=\"touch\"><property name=\"widget-id\">note</property>"
				+ "<values><property name=\"text\">[data:row-index] [data:row(\".\")]</property></values></modify></actions></Repeater>"
				+ goTo("go", "list", "goto-row", "row-index", 5) + "<Text id=\"note\"><property name=\"text\">-</property></Text>");
		View list = host.view("list");
		assertEquals("Numbers", host.text("head"));
		assertNotNull(host.view("foot"));
		// Only the rows whose tops fall inside the list, zero to two, count as shown at the start.
		assertEquals(Arrays.asList("zero", "one", "two"), shown(list));
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// One row's height in device pixels, used to aim taps and drags.
		int row = (int) CGSize.heightToDevice(40);
		// Below the header, one and a half rows down: the middle of row 1.
		host.tap(at[0] + 20, at[1] + host.view("head").getHeight() + row + row / 2);
		assertEquals("1 one", host.text("note"));
		// A slow 500 ms drag up by one row scrolls the list so that one is first.
		host.drag(at[0] + 20, at[1] + 2 * row, at[0] + 20, at[1] + row, 500);
		assertEquals("one", shown(list).get(0));
		host.tap("go");
		// goto-row 5 brings five to the top.
		assertEquals("five", shown(list).get(0));
		// A single point only puts the finger down, here on the top row, which now shows five.
		finger(host, 0, at[0] + 20, at[1] + row / 2);
		// highlight-row-on-touch colours the touched row blue while the finger is down.
		assertEquals(Color.BLUE, ((ColorDrawable) cell(list, "five").getBackground()).getColor());
		// A quick swipe down, 10 px every 5 ms, that ends in a fling. Three frames later the list
		// is still more than a row from its top.
		finger(host, 5, at[0] + 20, at[1] + 10, at[0] + 20, at[1] + 30, at[0] + 20, at[1] + 40, at[0] + 20, at[1] + 50, at[0] + 20, at[1] + 60,
				at[0] + 20, at[1] + 70);
		frames(3);
		assertTrue(list.getScrollY() > row);
		// A 90 px pull down in 40 ms must fling all the way back to scrollY 0.
		host.drag(at[0] + 20, at[1] + 10, at[0] + 20, at[1] + 100, 40);
		assertEquals(0, list.getScrollY());
	}

	@Test
	public void aSecondFlingOnARepeaterTakesOverFromTheFirst() throws Exception {
		Host host = page("flings", NUMBERS, "<Repeater id=\"list\"><property name=\"row-data-id\">nums</property>"
				+ "<property name=\"row-data-path\">/l/n</property><property name=\"item-height\">40</property><property name=\"height\">300</property>"
				+ "<widgets><Text><property name=\"text\">[data:row(\".\")]</property></Text></widgets></Repeater>");
		View list = host.view("list");
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// A 24 px swipe up in 20 ms starts a fling; the two frames let it begin running.
		finger(host, 5, at[0] + 20, at[1] + 200, at[0] + 20, at[1] + 194, at[0] + 20, at[1] + 188, at[0] + 20, at[1] + 182, at[0] + 20, at[1] + 176);
		frames(2);
		// A fast drag down must take over from the first fling and end at the top.
		host.drag(at[0] + 20, at[1] + 100, at[0] + 20, at[1] + 200, 60);
		assertEquals(0, list.getScrollY());
	}

	@Test
	public void pagedRepeaterSnapsToTheNextRowAndRunsPageChanged() throws Exception {
		Host host = page("paged", NUMBERS, "<Repeater id=\"list\"><property name=\"row-data-id\">nums</property>"
				+ "<property name=\"row-data-path\">/l/n</property><property name=\"item-height\">40</property>"
				+ "<property name=\"width\">100%</property><property name=\"height\">40</property><property name=\"enable-paging\">YES</property>"
				+ "<widgets><Text><property name=\"text\">[data:row(\".\")]</property></Text></widgets>"
				+ "<actions><modify on=\"page-changed\"><property name=\"widget-id\">note</property>"
				+ "<values><property name=\"text\">page [data:row-index]</property></values></modify></actions></Repeater>"
				+ "<Text id=\"note\"><property name=\"text\">-</property></Text>");
		View list = host.view("list");
		int[] at = new int[2];
		list.getLocationInWindow(at);
		int row = (int) CGSize.heightToDevice(40);
		// A slow drag up by two thirds of a row, for example from 75 px to 21 px when a row is 80
		// px. Paging snaps to exactly one row and page-changed reports page 1.
		host.drag(at[0] + 20, at[1] + row - 5, at[0] + 20, at[1] + row / 3 - 5, 500);
		assertEquals(row, list.getScrollY());
		assertEquals("page 1", host.text("note"));
		int x = at[0] + 20, y = at[1] + 5;
		// Seven points 100 ms apart: the finger moves down 24 px by 300 ms, holds still until 600
		// ms and then lifts. It ends as a slow drag with no fling, and settle lets the snap back
		// to page 0 run.
		finger(host, 100, x, y, x, y + 8, x, y + 16, x, y + 24, x, y + 24, x, y + 24, x, y + 24);
		host.settle();
		assertEquals(0, list.getScrollY());
		assertEquals("page 0", host.text("note"));
	}

	@Test
	public void pagedHorizontalRepeaterStaysOnItsLastPageWhenDraggedOnPastIt() throws Exception {
		Host host = page("paged-across", NUMBERS, "<Repeater id=\"list\"><property name=\"row-data-id\">nums</property>"
				+ "<property name=\"row-data-path\">/l/n</property><property name=\"orientation\">horizontal</property><property name=\"item-height\">100%</property>"
				+ "<property name=\"width\">200</property><property name=\"height\">60</property><property name=\"enable-paging\">YES</property>"
				+ "<widgets><Text><property name=\"text\">[data:row(\".\")]</property></Text></widgets><actions><modify on=\"touch\">"
				+ "<property name=\"widget-id\">note</property><values><property name=\"text\">[data:row-index]</property></values></modify></actions></Repeater>"
				+ goTo("last", "list", "goto-row", "row-index", 7) + "<Text id=\"note\"><property name=\"text\">-</property></Text>");
		View list = host.view("list");
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// goto-row 7 brings the last item into view, and only seven is shown.
		host.tap("last");
		assertEquals(Arrays.asList("seven"), shown(list));
		// A long drag left from the last page must leave seven as the only item shown.
		host.drag(at[0] + 190, at[1] + 30, at[0] + 20, at[1] + 30, 1000);
		assertEquals(Arrays.asList("seven"), shown(list));
	}

	@Test
	public void horizontalRepeaterPutsItsCellsAfterItsHeaderFlingsBothWaysAndGoesBackToItsFirstColumn() throws Exception {
		Host host = page("across", NUMBERS, "<Repeater id=\"list\"><property name=\"row-data-id\">nums</property>"
				+ "<property name=\"row-data-path\">/l/n</property><property name=\"orientation\">horizontal</property><property name=\"item-width\">100</property>"
				+ "<property name=\"item-height\">100%</property><property name=\"width\">250</property><property name=\"height\">60</property>"
				+ "<widgets area=\"header\"><Text id=\"head\"><property name=\"text\">Numbers</property><property name=\"width\">70</property></Text></widgets>"
				+ "<widgets><Text><property name=\"text\">[data:row(\".\")]</property></Text></widgets></Repeater>"
				+ goTo("go", "list", "goto-row", "row-index", 5) + goTo("first", "list", "goto-row", "row-index", 0));
		View list = host.view("list"), head = host.view("head");
		int[] at = new int[2];
		list.getLocationInWindow(at);
		assertEquals(head.getWidth(), LayoutTest.x(cell(list, "zero")) - at[0], 2);
		// An 80 px drag left in 20 ms flings the columns past the first 100-unit cell.
		host.drag(at[0] + 200, at[1] + 30, at[0] + 120, at[1] + 30, 20);
		assertTrue(list.getScrollX() > 100);
		// A fast drag right flings back to scrollX 0.
		host.drag(at[0] + 60, at[1] + 30, at[0] + 140, at[1] + 30, 20);
		assertEquals(0, list.getScrollX());
		host.tap("go");
		host.tap("first");
		// After goto-row 5 and then goto-row 0, the header must be back where the list began, not
		// just cell zero.
		assertEquals(at[0], LayoutTest.x(head));
	}

	@Test
	public void repeaterGridsShowOnlyTheirItemsDownTheirRowsOrColumns() throws Exception {
		String rows = "<property name=\"row-data-id\">catalog</property><property name=\"row-data-path\">/catalog/item/title</property>";
		String cell = "<widgets><Text><property name=\"text\">[data:row(\".\")]</property></Text></widgets></Repeater>";
		// down has 45% wide items, so two fit across each row; across is horizontal with 50% high
		// items, so two fit down each column.
		Host host = page("grids", CATALOG, "<Repeater id=\"down\">" + rows + "<property name=\"item-width\">45%</property>"
				+ "<property name=\"item-height\">40</property><property name=\"height\">100</property>" + cell
				+ "<Repeater id=\"across\">" + rows + "<property name=\"orientation\">horizontal</property><property name=\"item-width\">80</property>"
				+ "<property name=\"item-height\">50%</property><property name=\"height\">100</property>" + cell);
		ViewGroup down = (ViewGroup) host.view("down"), across = (ViewGroup) host.view("across");
		// down fills its rows left to right, Red kite and Osprey first with Heron below, so
		// reading by rows gives document order.
		assertEquals(Arrays.asList("Red kite", "Osprey", "Heron"), shown(down));
		// across fills its columns top to bottom, Red kite over Osprey with Heron in the next
		// column, so reading by rows gives Red kite, Heron, Osprey.
		assertEquals(Arrays.asList("Red kite", "Heron", "Osprey"), shown(across));
		// Each grid has exactly three children, one per item, with no empty cells added to fill it
		// out.
		assertEquals(3, down.getChildCount());
		assertEquals(3, across.getChildCount());
	}

	@Test
	public void galleryPagesFromItsTemplateSwipeAndGotoPageIndex() throws Exception {
		Host host = page("gallery", NUMBERS, "<Gallery id=\"pages\"><property name=\"page-data-id\">nums</property>"
				+ "<property name=\"page-data-path\">/l/n</property><property name=\"width\">100%</property><property name=\"height\">60</property>"
				+ "<widgets><Text><property name=\"text\">[data:row(\".\")]</property></Text></widgets></Gallery>"
				+ goTo("go", "pages", "goto-page-index", "page-index", 3));
		View gallery = host.view("pages");
		assertEquals("zero", shown(gallery).get(0));
		host.tap("go");
		assertEquals("three", shown(gallery).get(0));
		int[] at = new int[2];
		gallery.getLocationInWindow(at);
		// A 200 px swipe left over 600 ms moves one page on, from three to four.
		host.drag(at[0] + 250, at[1] + 30, at[0] + 50, at[1] + 30, 600);
		assertEquals("four", shown(gallery).get(0));
	}

	@Test
	public void viewRuleBaseWidgetAndActivityIndicatorShow() throws Exception {
		Host host = page("plain", "", "<view id=\"box\"><property name=\"width\">40</property><property name=\"height\">40</property>"
				+ "<property name=\"background-color\">#00FF00</property></view>"
				+ "<HorizontalRule id=\"rule\"><property name=\"color\">#808080</property><property name=\"width\">100%</property></HorizontalRule>"
				+ "<Widget id=\"base\"><property name=\"width\">100%</property><property name=\"height\">20</property></Widget>"
				+ "<ActivityIndicator id=\"spin\"><property name=\"duration\">1</property></ActivityIndicator>");
		View box = host.view("box");
		assertEquals(0xFF00FF00, ((ColorDrawable) box.getBackground()).getColor());
		assertEquals(px(40), box.getWidth(), 1);
		View rule = host.view("rule");
		assertEquals(0xFF808080, ((ColorDrawable) rule.getBackground()).getColor());
		// Both are 100% wide, so the rule must match the base widget's width.
		assertEquals(host.view("base").getWidth(), rule.getWidth());
		// The rule has no height set and must come out as a thin line of one to three pixels.
		assertTrue(rule.getHeight() > 0 && rule.getHeight() <= 3);
		assertTrue(host.view("base") instanceof RFView);
		assertEquals(px(20), host.view("base").getHeight(), 1);
		View spin = host.view("spin");
		assertTrue(spin instanceof ProgressBar);
		assertEquals(View.VISIBLE, spin.getVisibility());
		// With duration 1 the indicator is hidden later on; await settles until it is GONE.
		await(host, () -> spin.getVisibility() == View.GONE);
		assertEquals(View.GONE, spin.getVisibility());
	}

	@Test
	public void badAlphaLeavesTheRestOfTheWidgetsPropertiesUnset() throws Exception {
		// half is not a number for alpha. The assertions show the widget then never gets its text,
		// while the next widget is unaffected.
		Host host = page("alpha", "", "<Text id=\"half\"><property name=\"alpha\">half</property><property name=\"text\">Hidden</property></Text>"
				+ "<Text id=\"next\"><property name=\"text\">Shown</property></Text>");
		assertEquals(null, host.text("half"));
		assertEquals("Shown", host.text("next"));
	}
}
