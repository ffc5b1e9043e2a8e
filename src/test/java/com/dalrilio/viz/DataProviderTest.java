/*
 * Robolectric tests that check how RFML data providers fill widgets from documents served over
 * local HTTP. Each test serves its data documents, either through Host.serve's shared server or
 * through its own HttpServer on a free port when it needs custom answers. It then wraps providers
 * and widgets with page(), starts the app through Host and waits with await() until one widget
 * shows the expected text. Later asserts read other widgets right away, because one load fills
 * them all. Actions that set session values on provider events let a Text widget show which events
 * ran, and in what order. rows() reads repeater rows back from Host.tree's text dump.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The data providers (XML, JSON, HTML, Regex, base) as RFML declares them, fed over http from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its width
public class DataProviderTest {

	/** A page with one provider element and the given widgets. */
	private static String page(String provider, String widgets) {
		// The provider XML goes into datasources, and the widgets go inside one full-size
		// VerticalLayout with id main. Both strings are pasted in without escaping, so callers
		// must pass well-formed XML fragments.
		return "<rfapp><view><datasources>" + provider + "</datasources><widgets>"
				+ "<VerticalLayout id=\"main\"><property name=\"width\">100%</property><property name=\"height\">100%</property>"
				+ "<widgets>" + widgets + "</widgets></VerticalLayout></widgets></view></rfapp>";
	}

	/**
	 * The value is inserted raw, so bracket expressions such as [data:...] or [session:...] reach
	 * the app as text that it evaluates.
	 */
	private static String text(String id, String value) {
		return "<Text id=\"" + id + "\"><property name=\"text\">" + value + "</property></Text>";
	}

	/**
	 * row-data-id names the provider and row-data-path selects the rows. The single Text child,
	 * with id "row", is evaluated once per row, so its expression is relative to that row. The
	 * fixed heights of 200 and 30 leave room for six full rows (200 / 30 = 6.67), and no test
	 * lists more than four.
	 */
	private static String repeater(String id, String source, String path, String row) {
		return "<Repeater id=\"" + id + "\"><property name=\"row-data-id\">" + source + "</property>"
				+ "<property name=\"row-data-path\">" + path + "</property>"
				+ "<property name=\"height\">200</property><property name=\"item-height\">30</property>"
				+ "<widgets>" + text("row", row) + "</widgets></Repeater>";
	}

	/** Settles until the widget shows the text or 10 s pass: the network queue may hold a request up to a second. */
	private static String await(Host host, String id, String expected) {
		// The condition is checked before each settle, so a widget that already shows the text
		// returns at once. On timeout the current text is returned, so assertEquals reports what
		// was actually shown. One settle can itself run for seconds, so the total wait may pass 10
		// s.
		long end = System.currentTimeMillis() + 10000;
		while (!expected.equals(host.text(id)) && System.currentTimeMillis() < end)
			host.settle();
		return host.text(id);
	}

	/** The texts of the repeater's rows, one a line. */
	private static String rows(Host host) {
		// Host.tree writes one view a line, with " #id" after widgets and the text in quotes.
		// Lines with "#row " belong to the repeater's row Text widgets, in view-tree order. For
		// example, a line ending in #row [0,30 200x30] "Heron" gives Heron, the part between the
		// first and last quote.
		StringBuilder sb = new StringBuilder();
		for (String line : host.tree().split("\n"))
			if (line.contains("#row "))
				sb.append(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'))).append('\n');
		return sb.toString();
	}

	/**
	 * The feed holds three items, so the count reads 3 and the repeater shows the three titles in
	 * document order.
	 */
	@Test
	public void xmlProviderFeedsValueCountAndRepeaterRows() throws Exception {
		// The two-argument serve sends the body as UTF-8 with content type text/xml.
		String feed = Host.serve("/dp/xml/feed.xml", "<?xml version=\"1.0\"?><rss><channel><title>Bird news</title>"
				+ "<item><title>Kite</title></item><item><title>Heron</title></item><item><title>Wren</title></item></channel></rss>");
		String url = Host.serve("/dp/xml/app.xml", page(
				"<XMLDataProvider id=\"news\"><property name=\"data-location\">" + feed + "</property></XMLDataProvider>",
				text("title", "[data:news(\"/rss/channel/title\")]")
						+ text("count", "[data-row-count:news(\"/rss/channel/item\")] items")
						+ repeater("list", "news", "/rss/channel/item", "[data:row(\"title\")]")));
		Host host = new Host().start(Host.extras(url));
		// Only the title is awaited: count and rows come from the same load, so they are filled
		// once the title is.
		assertEquals("Bird news", await(host, "title", "Bird news"));
		assertEquals("3 items", host.text("count"));
		assertEquals("Kite\nHeron\nWren\n", rows(host));
	}

	@Test
	public void jsonProviderReadsUnderRoot() throws Exception {
		// The body is sent as application/json. The page's paths begin with /root, so the provider
		// reads the JSON object under a root element, and the trades array gives two rows.
		String quote = Host.serve("/dp/json/quote", "application/json",
				"{\"symbol\": \"ABC\", \"price\": \"12.50\", \"trades\": [{\"at\": \"09:00\"}, {\"at\": \"09:30\"}]}"
						.getBytes(StandardCharsets.UTF_8));
		String url = Host.serve("/dp/json/app.xml", page(
				"<RFJSONDataProvider id=\"quote\"><property name=\"data-location\">" + quote + "</property></RFJSONDataProvider>",
				text("price", "Price: [data:quote(\"/root/price\")]")
						+ text("trades", "[data-row-count:quote(\"/root/trades\")] trades")
						+ repeater("list", "quote", "/root/trades", "[data:row(\"at\")]")));
		Host host = new Host().start(Host.extras(url));
		assertEquals("Price: 12.50", await(host, "price", "Price: 12.50"));
		assertEquals("2 trades", host.text("trades"));
		assertEquals("09:00\n09:30\n", rows(host));
	}

	/** A provider whose data-location reads another loads by itself once that one has. */
	@Test
	public void chainedProviderLoadsOnceItsParentHas() throws Exception {
		// detail's URL becomes the text of index's next element. The second provider's
		// data-location is an expression over index, so it can only be resolved after index has
		// loaded.
		String detail = Host.serve("/dp/chain/detail.xml", "<detail><name>Kestrel</name><item>a</item><item>b</item></detail>");
		String index = Host.serve("/dp/chain/index.xml", "<index><next>" + detail + "</next></index>");
		String url = Host.serve("/dp/chain/app.xml", page(
				"<XMLDataProvider id=\"index\"><property name=\"data-location\">" + index + "</property></XMLDataProvider>"
						+ "<XMLDataProvider id=\"detail\"><property name=\"data-location\">[data:index(\"/index/next\")]</property></XMLDataProvider>",
				text("name", "[data:detail(\"/detail/name\")]") + repeater("list", "detail", "/detail/item", "[data:row(\".\")]")));
		Host host = new Host().start(Host.extras(url));
		// Awaiting the name is enough: the row list comes from the same detail load.
		assertEquals("Kestrel", await(host, "name", "Kestrel"));
		assertEquals("a\nb\n", rows(host));
	}

	/** An XHTML page and an ordinary one, as web servers send it. */
	@Test
	public void htmlProviderParsesXhtmlAndOrdinaryHtml() throws Exception {
		// The first page is well-formed markup sent as text/html. The second has unclosed p and li
		// elements, a void br, and the entities &amp; and &nbsp;. Three li elements must still be
		// counted and &amp; must show as &.
		String about = Host.serve("/dp/html/about.xhtml", "text/html", ("<html><head><title>About birds</title></head>"
				+ "<body><ul><li>one</li><li>two</li></ul></body></html>\n").getBytes(StandardCharsets.UTF_8));
		String plain = Host.serve("/dp/html/plain.html", "text/html", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<title>Kites &amp; more</title></head><body><p>Intro<br>line<ul><li>one<li>two&nbsp;<li>three</ul><p>Bye</body></html>")
				.getBytes(StandardCharsets.UTF_8));
		String url = Host.serve("/dp/html/app.xml", page(
				"<HTMLDataProvider id=\"about\"><property name=\"data-location\">" + about + "</property></HTMLDataProvider>"
						+ "<HTMLDataProvider id=\"plain\"><property name=\"data-location\">" + plain + "</property></HTMLDataProvider>",
				text("title", "Title: [data:about(\"/html/head/title\")]")
						+ text("count", "[data-row-count:about(\"//li\")] items")
						+ text("plain", "[data:plain(\"//title\")]: [data-row-count:plain(\"//li\")] items")));
		Host host = new Host().start(Host.extras(url));
		assertEquals("Title: About birds", await(host, "title", "Title: About birds"));
		assertEquals("2 items", host.text("count"));
		// laid out again for the loaded text, not left at the width of the empty one
		assertTrue(host.view("title").getWidth() > 30);
		assertEquals("Kites & more: 3 items", await(host, "plain", "Kites & more: 3 items"));
	}

	@Test
	public void regexProviderMatchesInlineData() throws Exception {
		// The provider has inline data and fetches nothing. data:words("g[a-z]+") gives the first
		// match, gamma. The repeater's path [a-z]+ makes one row per word, and each row's own
		// pattern matches that whole word.
		String url = Host.serve("/dp/regex/app.xml", page(
				"<RegexDataProvider id=\"words\"><property name=\"data\">alpha beta gamma delta</property></RegexDataProvider>",
				text("first", "First g-word: [data:words(\"g[a-z]+\")]")
						+ repeater("list", "words", "[a-z]+", "[data:row(\"[a-z]+\")]")));
		Host host = new Host().start(Host.extras(url));
		assertEquals("First g-word: gamma", await(host, "first", "First g-word: gamma"));
		assertEquals("alpha\nbeta\ngamma\ndelta\n", rows(host));
	}

	@Test
	public void baseProviderSavesAndRaisesItsEvents() throws Exception {
		String csv = Host.serve("/dp/base/export.csv", "text/csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
		String url = Host.serve("/dp/base/app.xml", page(
				"<DataProvider id=\"export\"><property name=\"data-location\">" + csv + "</property>"
						+ "<property name=\"save-to-location\">cache://dp-base-export.csv</property><actions>"
						+ "<set on=\"load-started\"><values><property name=\"dpBaseStarted\">started</property></values></set>"
						+ "<set on=\"success\"><values><property name=\"dpBaseSuccess\">saved</property></values></set>"
						+ "<set on=\"load-finished\"><values><property name=\"dpBaseFinished\">finished</property></values></set>"
						+ "</actions></DataProvider>",
				text("status", "[session:dpBaseStarted] [session:dpBaseSuccess] [session:dpBaseFinished]")));
		Host host = new Host().start(Host.extras(url));
		assertEquals("started saved finished", await(host, "status", "started saved finished"));
		File saved = new File(host.activity().getFilesDir(), "dp-base-export.csv");
		// The bytes are compared exactly, so the saved file must hold the response unchanged, line
		// breaks included.
		assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Method, content type, body, request headers, submit values and Basic auth as the server sees
	 * them; submit values join a query that the address has, and path and query reach the server
	 * as written.
	 */
	@Test
	public void postRequestCarriesWhatTheProviderDeclares() throws Exception {
		// The echo server binds port 0 to get a free port. Its answer puts the raw path, method,
		// raw query, Content-Type, Accept, Authorization and body into separate elements, so each
		// Text widget reads back one of them. A missing header comes back from getFirst as null
		// and shows as "null".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dp/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] xml = ("<r><path>" + exchange.getRequestURI().getRawPath() + "</path><method>" + exchange.getRequestMethod() + "</method><query>" + exchange.getRequestURI().getRawQuery()
					+ "</query><type>" + exchange.getRequestHeaders().getFirst("Content-Type") + "</type><accept>"
					+ exchange.getRequestHeaders().getFirst("Accept") + "</accept><auth>"
					+ exchange.getRequestHeaders().getFirst("Authorization") + "</auth><body>" + body + "</body></r>")
					.getBytes(StandardCharsets.UTF_8);
			// The exact length is sent before the body, so the response has a Content-Length
			// instead of chunked encoding.
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(xml);
			}
		});
		server.start();
		try {
			String echo = "http://127.0.0.1:" + server.getAddress().getPort() + "/dp/echo";
			// echo is a POST with a JSON body, a content type, Basic credentials, an Accept header
			// and one submit value. echoGet uses the default method against an address whose path
			// holds %23 and whose query holds %26, and adds the same submit value.
			String url = Host.serve("/dp/post/app.xml", page(
					"<XMLDataProvider id=\"echo\"><property name=\"data-location\">" + echo + "</property>"
							+ "<property name=\"method\">post</property><property name=\"content-type\">application/json</property>"
							+ "<property name=\"http-body\">{\"symbol\": \"ABC\"}</property>"
							+ "<property name=\"auth-username\">demo</property><property name=\"auth-password\">secret</property>"
							+ "<request_headers><property name=\"Accept\">application/xml</property></request_headers>"
							+ "<submit_values><property name=\"q\">kite</property></submit_values></XMLDataProvider>"
							+ "<XMLDataProvider id=\"echoGet\"><property name=\"data-location\">" + echo + "/item%231.xml?x=a%26b</property>"
							+ "<submit_values><property name=\"q\">kite</property></submit_values></XMLDataProvider>",
					text("method", "[data:echo(\"/r/method\")]") + text("query", "[data:echo(\"/r/query\")]")
							+ text("getQuery", "[data:echoGet(\"/r/path\")]?[data:echoGet(\"/r/query\")]")
							+ text("type", "[data:echo(\"/r/type\")]") + text("accept", "[data:echo(\"/r/accept\")]")
							+ text("auth", "[data:echo(\"/r/auth\")]") + text("body", "[data:echo(\"/r/body\")]")));
			Host host = new Host().start(Host.extras(url));
			assertEquals("POST", await(host, "method", "POST"));
			// For the POST, the submit value travels in the query string and the JSON stays the
			// body.
			assertEquals("q=kite", host.text("query"));
			assertEquals("application/json", host.text("type"));
			assertEquals("application/xml", host.text("accept"));
			// The header must be the Basic scheme followed by the Base64 of username:password,
			// built from auth-username and auth-password.
			assertEquals("Basic ZGVtbzpzZWNyZXQ=", host.text("auth"));
			assertEquals("{\"symbol\": \"ABC\"}", host.text("body"));
			// This is awaited again because echoGet is a separate request that may finish after
			// echo. The expected value shows that the escapes pass through unchanged and that
			// q=kite is joined to the existing query with &.
			assertEquals("/dp/echo/item%231.xml?x=a%26b&q=kite", await(host, "getQuery", "/dp/echo/item%231.xml?x=a%26b&q=kite"));
		} finally {
			// Stopping in finally frees the port even when an assert fails.
			server.stop(0);
		}
	}

	/**
	 * A post that the server redirects twice (relative Locations) shows the page it ends at; a
	 * redirect loop, and an answer with no body (204), end in the failed event.
	 */
	@Test
	public void redirectedPostLoadsAndLoopOrEmptyAnswerFails() throws Exception {
		// /a answers 302 with the relative Location "b", which resolves to /dp/moved/b. /b then
		// points to the absolute path /dp/moved/c, which answers 200. /loop points back to itself
		// on every request. The body names the method and path, so "POST /dp/moved/c" proves both
		// the final address and that the method stayed POST.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dp/moved/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String next = path.endsWith("/a") ? "b" : path.endsWith("/b") ? "/dp/moved/c" : path.endsWith("/loop") ? "loop" : null;
			byte[] body = ("<r>" + exchange.getRequestMethod() + " " + path + "</r>").getBytes(StandardCharsets.UTF_8);
			if (next != null)
				exchange.getResponseHeaders().set("Location", next);
			exchange.sendResponseHeaders(next == null ? 200 : 302, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/dp/empty", exchange -> {
			// A length of -1 means no body. close() ends the exchange, because there is no stream
			// to close.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/dp/";
			String post = "<property name=\"method\">post</property>";
			// Only moved and loop use POST; empty uses the default method.
			String url = Host.serve("/dp/moved/app.xml", page(
					"<XMLDataProvider id=\"moved\"><property name=\"data-location\">" + root + "moved/a</property>" + post + "</XMLDataProvider>"
							+ "<XMLDataProvider id=\"loop\"><property name=\"data-location\">" + root + "moved/loop</property>" + post + "<actions>"
							+ "<set on=\"failed\"><values><property name=\"dpLoopFailed\">loop failed</property></values></set></actions></XMLDataProvider>"
							+ "<XMLDataProvider id=\"empty\"><property name=\"data-location\">" + root + "empty</property><actions>"
							+ "<set on=\"failed\"><values><property name=\"dpEmptyFailed\">empty failed</property></values></set>"
							+ "<set on=\"load-finished\"><values><property name=\"dpEmptyFinished\">finished</property></values></set></actions></XMLDataProvider>",
					text("moved", "[data:moved(\"/r\")]")
							+ text("status", "[session:dpLoopFailed], [session:dpEmptyFailed] [session:dpEmptyFinished]")));
			Host host = new Host().start(Host.extras(url));
			assertEquals("POST /dp/moved/c", await(host, "moved", "POST /dp/moved/c"));
			// The empty provider must raise failed and then load-finished. Both providers fail
			// independently, so one await covers them.
			assertEquals("loop failed, empty failed finished", await(host, "status", "loop failed, empty failed finished"));
		} finally {
			server.stop(0);
		}
	}

	/** A refresh loads new data: the provider's cached lookups are dropped and its dependants read it again. */
	@Test
	public void refreshShowsTheNewData() throws Exception {
		// The handler runs on the server's thread, hence the atomic counter. The nth answer holds
		// "load n" and n empty i elements, so the row count matches the load number.
		AtomicInteger loads = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dp/refresh/count.xml", exchange -> {
			int n = loads.incrementAndGet();
			byte[] xml = ("<n><v>load " + n + "</v>" + "<i/>".repeat(n) + "</n>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(xml);
			}
		});
		server.start();
		try {
			String count = "http://127.0.0.1:" + server.getAddress().getPort() + "/dp/refresh/count.xml";
			String url = Host.serve("/dp/refresh/app.xml", page(
					"<XMLDataProvider id=\"counter\"><property name=\"data-location\">" + count + "</property></XMLDataProvider>",
					"<Text id=\"value\"><property name=\"text\">[data:counter(\"/n/v\")]</property>"
							+ "<actions><refresh on=\"touch\"><property name=\"datasource-id\">counter</property></refresh></actions></Text>"
							+ text("rows", "[data-row-count:counter(\"/n/i\")] rows")));
			Host host = new Host().start(Host.extras(url));
			assertEquals("load 1", await(host, "value", "load 1"));
			// The tap runs the refresh action, which fetches again: the second answer is "load 2"
			// with two i elements.
			host.tap("value");
			assertEquals("load 2", await(host, "value", "load 2"));
			assertEquals("2 rows", host.text("rows"));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * allow-cache YES: a refresh gives back the stored copy, not the server's new one, for JSON, a
	 * relative address and plain text with its line breaks ([get:] reads the text provider's data).
	 */
	@Test
	public void allowCacheGivesBackTheStoredCopy() throws Exception {
		// One handler serves all three files from the shared counter, choosing the body by
		// extension, so any request by any provider raises the count.
		AtomicInteger loads = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dp/cache/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int n = loads.incrementAndGet();
			byte[] body = (path.endsWith(".json") ? "{\"v\": \"load " + n + "\"}"
					: path.endsWith(".txt") ? "line one " + n + "\nline two" : "<r><v>load " + n + "</v></r>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// root has no trailing slash. It is passed as the rfml-root extra so that x's relative
			// address "x.xml" resolves under /dp/cache, where this handler answers with the XML
			// body.
			String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/dp/cache";
			String cache = "<property name=\"allow-cache\">YES</property>";
			String url = Host.serve("/dp/cache/app.xml", page(
					"<JSONDataProvider id=\"j\"><property name=\"data-location\">" + root + "/q.json</property>" + cache + "</JSONDataProvider>"
							+ "<XMLDataProvider id=\"x\"><property name=\"data-location\">x.xml</property>" + cache + "</XMLDataProvider>"
							+ "<DataProvider id=\"t\"><property name=\"data-location\">" + root + "/t.txt</property>" + cache + "</DataProvider>",
					"<Text id=\"json\"><property name=\"text\">[data:j(\"/root/v\")]</property><actions>"
							+ "<refresh on=\"touch\"><property name=\"datasource-id\">j</property></refresh>"
							+ "<refresh on=\"touch\"><property name=\"datasource-id\">x</property></refresh>"
							+ "<refresh on=\"touch\"><property name=\"datasource-id\">t</property></refresh></actions></Text>"
							+ text("xml", "[data:x(\"/r/v\")]") + text("text", "[get:t(\"raw-data-response\")]")));
			Host host = new Host().start(Host.extras(url).putExtra("rfml-root", root));
			// Settling continues until the server has seen all three first loads, up to 20 rounds.
			for (int i = 0; i < 20 && loads.get() < 3; i++)
				host.settle();
			String first = host.text("json") + ", " + host.text("xml") + ", " + host.text("text");
			// A single tap refreshes j, x and t in turn.
			host.tap("json");
			host.settle();
			// The count stays at 3: none of the refreshes reached the server.
			assertEquals(3, loads.get());
			assertEquals(first, host.text("json") + ", " + host.text("xml") + ", " + host.text("text"));
			// The first argument of assertTrue is the failure message. The pattern checks that the
			// first values are real loads and that the text provider kept its line break.
			assertTrue(first, first.matches("load \\d, load \\d, line one \\d\nline two"));
		} finally {
			server.stop(0);
		}
	}

	/** Inline data answers at once: the widget that asked for the load takes the next tap. */
	@Test
	public void loadFromInlineDataLeavesTheCallerTappable() throws Exception {
		// On each success the action appends data:tick("x"), which is x, to the session value
		// dpInlineTicks. The first load gives "x" and every tap reloads, adding one more x.
		String url = Host.serve("/dp/inline/app.xml", page(
				"<RegexDataProvider id=\"tick\"><property name=\"data\">x</property><actions><set on=\"success\"><values>"
						+ "<property name=\"dpInlineTicks\">[session:dpInlineTicks][data:tick(\"x\")]</property></values></set></actions></RegexDataProvider>",
				"<Text id=\"ticks\"><property name=\"text\">[session:dpInlineTicks]</property>"
						+ "<actions><load_datasource on=\"touch\"><property name=\"datasource-id\">tick</property></load_datasource></actions></Text>"));
		Host host = new Host().start(Host.extras(url));
		assertEquals("x", await(host, "ticks", "x"));
		host.tap("ticks");
		// No await is needed: inline data loads within the tap's own settle.
		assertEquals("xx", host.text("ticks"));
		host.tap("ticks");
		assertEquals("xxx", host.text("ticks"));
	}

	@Test
	public void unansweredUrlEndsInFailedEventAndToast() throws Exception {
		int closed;
		// Binding port 0 yields a free port. Closing the socket leaves nothing listening there, so
		// the request is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String dead = "http://127.0.0.1:" + closed + "/dp/none.xml";
		String url = Host.serve("/dp/dead/app.xml", page(
				"<XMLDataProvider id=\"dead\"><property name=\"data-location\">" + dead + "</property><actions>"
						+ "<set on=\"failed\"><values><property name=\"dpDeadFailed\">failed</property></values></set>"
						+ "<set on=\"load-finished\"><values><property name=\"dpDeadFinished\">finished</property></values></set>"
						+ "</actions></XMLDataProvider>",
				text("status", "[session:dpDeadFailed] [session:dpDeadFinished]")));
		Host host = new Host().start(Host.extras(url));
		assertEquals("failed finished", await(host, "status", "failed finished"));
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast text is passed as the message. It must begin with the fixed prefix and end
		// with the provider's URL.
		assertTrue(toast, toast.startsWith("Network request failed: ") && toast.endsWith(dead));
	}

	/** Documents that do not parse (XML, JSON): the failed event and the toast, no crash. */
	@Test
	public void unparsableDocumentsEndInFailedEventAndToast() throws Exception {
		// The title element is never closed, so the XML does not parse. The JSON body "not json"
		// is not JSON at all.
		String broken = Host.serve("/dp/fail/broken.xml", "<rss><channel><title>Bird news</channel></rss>");
		String notJson = Host.serve("/dp/fail/quote", "application/json", "not json".getBytes(StandardCharsets.UTF_8));
		String url = Host.serve("/dp/fail/app.xml", page(
				"<XMLDataProvider id=\"broken\"><property name=\"data-location\">" + broken + "</property><actions>"
						+ "<set on=\"failed\"><values><property name=\"dpFailXml\">xml failed</property></values></set></actions></XMLDataProvider>"
						+ "<JSONDataProvider id=\"quote\"><property name=\"data-location\">" + notJson + "</property><actions>"
						+ "<set on=\"failed\"><values><property name=\"dpFailJson\">json failed</property></values></set></actions></JSONDataProvider>",
				text("status", "[session:dpFailXml], [session:dpFailJson]")));
		Host host = new Host().start(Host.extras(url));
		assertEquals("xml failed, json failed", await(host, "status", "xml failed, json failed"));
		// showedToast searches all toasts shown, which is needed because the latest toast holds
		// only one of the two URLs.
		assertTrue(ShadowToast.showedToast("Network request failed: " + broken));
		assertTrue(ShadowToast.showedToast("Network request failed: " + notJson));
	}
}
