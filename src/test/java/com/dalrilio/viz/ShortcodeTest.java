/*
 * Serves one RFML app, APP, that holds a Text for each shortcode case. Each test starts a fresh
 * Host from it and reads its own Text, so the data providers, JavaScript include, session action
 * and app properties feed every test. The later tests call the parser and helpers directly:
 * ShortcodeExpr.parseSubstitution, RFFormat.formatString, StringUtil, Utility and PaintUtilities.
 * Tests that change the JVM-wide default Locale or TimeZone restore it in finally, so that other
 * tests do not run under the changed default.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.viz.exceptions.RFFormatException;
import com.dalrilio.viz.shortcode.RFFormat;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

/** The shortcodes that RFObjectFactory.createShortcode builds, their parsing and their formats. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is drawn
public class ShortcodeTest {

	/** One app with a shortcode per Text; each test starts it afresh and reads its own Text. */
	static final String APP = "<rfapp>"
			+ "<property name=\"eval-javascript-includes\"><![CDATA[<script type=\"text/javascript\">\n"
			+ "function greet(name) { return \"Hello, \" + (name == \"\" ? \"guest\" : name); }\n</script>]]></property>"
			+ "<property name=\"support-email\">help@example.org</property>"
			+ "<view><datasources>"
			+ "<RFXMLDataProvider id=\"w\"><property name=\"data\"><![CDATA[<w><city>Oslo</city>"
			+ "<updated>2012-03-04T10:15:00</updated><days><day>Mon</day><day>Tue</day></days></w>]]></property></RFXMLDataProvider>"
			+ "<RFXMLDataProvider id=\"late\"><property name=\"auto-load\">NO</property>"
			+ "<property name=\"data\"><![CDATA[<r><v>one</v></r>]]></property></RFXMLDataProvider>"
			+ "</datasources><widgets><VerticalLayout><property name=\"width\">100%</property><property name=\"height\">100%</property><widgets>"
			+ "<TextInput id=\"name\"><property name=\"height\">30</property><actions><set on=\"text-changed\">"
			+ "<values><property name=\"user\">[form:name]</property></values></set></actions></TextInput>"
			+ "<Checkbox id=\"box\"><property name=\"width\">20</property><property name=\"height\">20</property></Checkbox>"
			+ text("data", "[data:w(\"/w/city\")]")
			+ text("count", "[data-row-count:w(\"/w/days/day\")] days")
			+ text("eval", "[eval:js(\"greet('Bo')\")]")
			+ text("greet", "[eval:js(\"greet('[session:user]')\")]")
			+ text("form", "box [form:box]")
			+ text("session", "Hi [session:user]")
			+ "<Text id=\"warn\"><property name=\"text\">Enter your name</property>"
			+ "<property name=\"visible\" if=\"'[session:user]' != ''\">NO</property></Text>"
			+ text("app", "[app:device-type]/[app:support-email]/[app:no-such-key]")
			+ text("label", "Fixed") + text("get", "[get:label(\"text\")] [get:view(\"is-root\")]")
			+ "<Text id=\"null\"><property name=\"text\">a[null:x]b</property><property name=\"color\">#FF0000</property>"
			+ "<property name=\"color\">[null]</property></Text>"
			+ text("formats", "[data:w(\"/w/updated\")->year] in [data:w(\"/w/city\")->to_upper][data:w(\"/w/city\")->no_such_code]")
			+ "<Text id=\"unknown\"><property name=\"text\">plain</property><property name=\"text\">[nosuch:x]</property></Text>"
			+ text("late", "Title: [data:late(\"/r/v\")]")
			+ "<Button id=\"load\"><property name=\"text\">load</property><property name=\"height\">30</property>"
			+ "<actions><load_datasource on=\"touch\"><property name=\"datasource-id\">late</property></load_datasource></actions></Button>"
			+ text("tz", "[app:user-timezone-offset]") + text("path", "C:\\")
			+ "<Text id=\"short\"><property name=\"background-color\">#fa0</property><property name=\"text\">a</property></Text>"
			+ "<Text id=\"centered\"><property name=\"width\">200</property><property name=\"justify\">center</property><property name=\"text\">ab\n</property></Text>"
			+ "<Text id=\"centered2\"><property name=\"width\">200</property><property name=\"justify\">center</property><property name=\"text\">ab</property></Text>"
			+ "</widgets></VerticalLayout></widgets></view></rfapp>";

	static String text(String id, String text) {
		// Inserts the text unescaped, so shortcode quotes and brackets reach the parser as
		// written.
		return "<Text id=\"" + id + "\"><property name=\"text\">" + text + "</property></Text>";
	}

	static Host start() throws Exception {
		return new Host().start(Host.extras(Host.serve("/shortcode/app.xml", APP)));
	}

	@Test
	public void dataReadsTheXmlProvider() throws Exception {
		assertEquals("Oslo", start().text("data"));
	}

	@Test
	public void dataRowCountCountsTheRows() throws Exception {
		// The path matches two day rows.
		assertEquals("2 days", start().text("count"));
	}

	@Test
	public void evalRunsJavascriptWithTheIncludedFunctions() throws Exception {
		assertEquals("Hello, Bo", start().text("eval"));
	}

	@Test
	public void formReadsAFieldOfThePage() throws Exception {
		// An unchecked checkbox reads as NO.
		assertEquals("box NO", start().text("form"));
	}

	@Test
	public void sessionChangesReachTextsNestedArgumentsAndConditions() throws Exception {
		Host host = start();
		// The warning shows at first because the session user is still empty.
		assertEquals(View.VISIBLE, host.view("warn").getVisibility());
		// Typing fires text-changed, whose set action stores the field's text as the session user.
		// That one change must re-evaluate the plain Text, the shortcode nested inside the eval
		// argument and the visibility condition.
		host.type("Ann");
		assertEquals("Hi Ann", host.text("session"));
		assertEquals("Hello, Ann", host.text("greet"));
		assertTrue(host.view("warn").getVisibility() != View.VISIBLE);
	}

	@Test
	public void appGivesDeviceValuesCustomKeysAndEmptyForUnknownKeys() throws Exception {
		// Device type gives "android", a custom key reads the app-level property, and an unknown
		// key gives nothing after the last slash.
		assertEquals("android/help@example.org/", start().text("app"));
	}

	@Test
	public void getReadsAnotherObjectsPropertyAndTheView() throws Exception {
		assertEquals("Fixed YES", start().text("get"));
	}

	@Test
	public void nullGivesEmptyTextAndTheValueAFreshWidgetReports() throws Exception {
		Host host = start();
		// [null:x] contributes no text.
		assertEquals("ab", host.text("null"));
		// The second color property, [null], replaces the red one, and the widget reports white,
		// the value of a fresh widget.
		assertEquals(Color.WHITE, ((TextView) host.view("null")).getCurrentTextColor());
	}

	@Test
	public void eachShortcodeTakesItsOwnFormatsAndAnUnknownFormatGivesEmpty() throws Exception {
		// The year and to_upper formats apply to their own shortcodes, and the unknown format code
		// adds nothing rather than failing.
		assertEquals("2012 in OSLO", start().text("formats"));
	}

	@Test
	public void anUnknownShortcodeLeavesThePropertyUnapplied() throws Exception {
		// The unresolved second text property is skipped, so the first value stays.
		assertEquals("plain", start().text("unknown"));
	}

	@Test
	public void aNullResultWaitsForItsSourceToLoad() throws Exception {
		Host host = start();
		// auto-load NO leaves the source empty, so the Text has not been set yet.
		assertNull(host.text("late"));
		// The button's load_datasource action loads "late", and the waiting Text then resolves.
		host.tap("load");
		assertEquals("Title: one", host.text("late"));
	}

	@Test
	public void parsingKeepsQuotedBracketsNestsShortcodesAndLeavesNoColonAsText() throws Exception {
		// Five parts: "Hi ", the first shortcode (its quoted "]" does not close it), " ", the
		// second shortcode (arguments: a nested session shortcode, then "/t"), and a trailing
		// literal, because "[eval(...)]" has no colon.
		List<ShortcodeExpr> parts = ShortcodeExpr.parseSubstitution("Hi [data:feed(\"a]b\")] [data:feed('[session:path]/t')] [eval(\"1\")]").mArguments;
		assertEquals(5, parts.size());
		assertEquals("Hi ", parts.get(0).mLiteral);
		assertEquals("data:feed", parts.get(1).mCode);
		assertEquals("a]b", parts.get(1).mArguments.get(0).mLiteral);
		assertEquals("session:path", parts.get(3).mArguments.get(0).mCode);
		assertEquals("/t", parts.get(3).mArguments.get(1).mLiteral);
		assertEquals(" [eval(\"1\")]", parts.get(4).mLiteral);
		// A backslash before "[" keeps the bracket, with the backslash, as literal text, and a
		// trailing backslash stays literal.
		parts = ShortcodeExpr.parseSubstitution("\\[data:feed] [session:a] C:\\").mArguments;
		assertEquals("\\[data:feed] ", parts.get(0).mLiteral);
		assertEquals("session:a", parts.get(1).mCode);
		assertEquals(" C:\\", parts.get(2).mLiteral);
	}

	@Test
	public void formatsStayWithTheirShortcodeAndInsideItsBrackets() throws Exception {
		ShortcodeExpr expr = ShortcodeExpr.parseSubstitution("[data:w(\"a\")->year->to_upper] [data:w(\"b\")]");
		// Chained "->" formats belong to the shortcode in front of them. Index 2 is the second
		// shortcode, since index 1 is the " " literal.
		assertArrayEquals(new String[] { "year", "to_upper" }, expr.mArguments.get(0).mFormat);
		assertArrayEquals(new String[0], expr.mArguments.get(2).mFormat);
		// toString reproduces the source text, formats included.
		assertEquals("[data:w(\"a\")->year->to_upper] [data:w(\"b\")]", expr.toString());
	}

	@Test
	public void formatCodes() throws Exception {
		String html = "<p><img src=\"small.png\" width=\"10\" height=\"10\"><img src=\"big.png\" width=\"100\" height=\"80\"></p>";
		// extract_image picks the largest image by area, 100 × 80 over 10 × 10.
		assertEquals("big.png", RFFormat.formatString(html, "extract_image"));
		assertEquals("A b", RFFormat.formatString("<b>A</b> b", "clean_html"));
		// Form encoding turns a space into "+" and "&" into "%26".
		assertEquals("a+b%26c", RFFormat.formatString("a b&c", "urlencode"));
		assertEquals("&lt;a&gt;", RFFormat.formatString("<a>", "javascript_escape"));
		assertEquals("03/04/12", RFFormat.formatString("2012-03-04T10:15:00", "shortdate"));
		// A larger image that has no src is passed over.
		assertEquals("big.png", RFFormat.formatString(html.replace("</p>", "<img width=\"200\" height=\"200\"></p>"), "extract_image"));
		assertEquals("1330856100000", RFFormat.formatString("Sun, 04 Mar 2012 10:15:00 GMT", "milliseconds"));
		Locale locale = Locale.getDefault();
		// Under a German default locale the English day and month names must still parse, so the
		// parsing does not follow the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("2012", RFFormat.formatString("Sun, 04 Mar 2012 10:15:00 GMT", "year"));
		} finally {
			Locale.setDefault(locale);
		}
		// Called directly, an unknown code throws, whereas inside an app it yields empty text.
		try {
			RFFormat.formatString("x", "b64_sha1");
			fail("an unknown format code must throw");
		} catch (RFFormatException expected) {
		}
	}

	@Test
	public void pageTextTimeZoneShortColoursAndCenteredLines() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Singapore is UTC+8, so the offset is 8 × 60 = 480 minutes.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
		try {
			Host host = start();
			assertEquals("480", host.text("tz"));
			assertEquals("C:\\", host.text("path"));
			// "#fa0" doubles each digit to FFAA00 and is fully opaque.
			assertEquals(0xFFFFAA00, ((ColorDrawable) host.view("short").getBackground()).getColor());
			// A trailing newline must not shift the centering, so both Texts draw identically.
			assertTrue(WidgetTest.drawn(host.view("centered")).sameAs(WidgetTest.drawn(host.view("centered2"))));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void softMatchesPercentagesColoursRedirectsAndTopText() throws Exception {
		// Each assert pins one edge case of StringUtil's soft matching; these expected values are
		// the contract.
		assertFalse(StringUtil.hasSoftHeaderAndTrailer("<b", "<b>", "b"));
		assertFalse(StringUtil.hasSoftHeaderAndTrailer("ab", "a", "xab"));
		assertEquals(3, StringUtil.scanSoftForward("ab c", 0, "ab "));
		assertEquals(0, StringUtil.scanSoftBackward(" a", 1, " a"));
		assertFalse(StringUtil.isPercentage(""));
		// The four-digit form doubles each digit, giving alpha 88 and FFAA00.
		assertEquals(0x88FFAA00, Utility.getColorHexValue("#8fa0"));
		// Halfway between 0 and 255 is 127.5, truncated to 127, which is 0x7f, in each of the
		// first three bytes.
		assertEquals("7f7f7ffe", Utility.interpolateColorValue("#000000", "#ffffff", .5f));
		String html = "<HTML><HEAD><META NAME=\"d\" CONTENT=\"no\"/><META HTTP-EQUIV=\"refresh\" CONTENT=\"0;url=b.html\"/></HEAD></HTML>";
		// Of the two META elements, only the refresh element's CONTENT is returned.
		assertEquals("0;url=b.html", Utility.getRedirectHTML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(html.getBytes()))));
		float[] y = new float[1];
		// Captures the baseline y passed to drawText instead of drawing.
		Canvas canvas = new Canvas() {
			@Override
			public void drawText(String text, int start, int end, float x, float yText, Paint paint) {
				y[0] = yText;
			}
		};
		View v = new View(RuntimeEnvironment.getApplication());
		v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		Paint paint = new Paint();
		// With TOP gravity, the first line's baseline lands one font spacing below the top.
		PaintUtilities.drawWrappedText(v, canvas, paint, "a", Gravity.TOP, new float[1], 0, 50);
		assertEquals(paint.getFontSpacing(), y[0], 0.01);
	}
}
