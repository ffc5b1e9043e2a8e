/*
 * Tests the network path end to end against two servers that the whole class shares. Before any
 * test, an AppServer child JVM is started; it answers app codes from files in a temporary
 * directory and writes posted logs there. A local HttpServer also runs in this JVM, and each test
 * adds its own paths to it through serve, which counts hits per path in sHits so a test can assert
 * that a resource was fetched once and then read from cache. The @Before method first builds a
 * Host and only then points WebService at the AppServer, so that the Host's own setup cannot undo
 * the redirect. Contexts stay registered for the rest of the run, and HttpServer rejects a second
 * context on the same path, so every test serves paths of its own.
 */
package com.dalrilio.viz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.dalrilio.appserver.AppServer;
import com.dalrilio.viz.cache.BitmapCache;
import com.dalrilio.viz.cache.Cache;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.widgets.RFImageWidget;

/**
 * The network path: RFML and images over http with their caches, cache trimming, the app-code
 * start and the remote log against the app server stand-in, Basic authentication, and the code's
 * answers to a bad app code, an unanswered URL and a result that is not XML.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest {
	/**
	 * Directory that AppServer reads <code>.xml app files from; its LogActions.log is read back by
	 * the log test.
	 */
	private static File sApps;
	private static Process sAppServer;
	/**
	 * Port digits taken from the first line that AppServer prints; tests build expected URLs from
	 * them.
	 */
	private static String sAppServerPort;
	private static HttpServer sServer;
	/**
	 * Hit counter per served path; serve puts a fresh counter for each path it registers.
	 */
	private static final Map<String, AtomicInteger> sHits = new ConcurrentHashMap<>();

	/** The app server stand-in runs in its own JVM, on a free port that it prints. */
	@BeforeClass
	public static void startServers() throws Exception {
		sApps = Files.createTempDirectory("apps").toFile();
		// Runs AppServer with this test JVM's own java binary and the compiled classes. Merging
		// stderr into stdout lets a single reader see whatever the process prints first.
		sAppServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				AppServer.class.getName(), "0", sApps.getPath()).redirectErrorStream(true).start();
		// Blocks until AppServer prints its first line, so no test starts before it is listening.
		String line = new BufferedReader(new InputStreamReader(sAppServer.getInputStream())).readLine();
		sAppServerPort = line.replaceAll(".*localhost:(\\d+).*", "$1");
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sServer.start();
	}

	@AfterClass
	public static void stopServers() {
		// Ends the child JVM so that it does not outlive the test run.
		sAppServer.destroy();
		sServer.stop(0);
	}

	/** Points the code at this class's stand-in, once Host has pointed it at the app-server property's. */
	@Before
	public void useAppServer() {
		// A discarded Host whose construction sets WebService's authorities. The two assignments
		// below must come after it, or the Host would undo them.
		new Host();
		WebService.DALRILIO_API_AUTHORITY = "localhost:" + sAppServerPort;
		// Logs go to the same AppServer, which is why LogActions.log appears in sApps.
		WebService.DALRILIO_LOG_AUTHORITY = "localhost:" + sAppServerPort;
	}

	/** Serves the body at this path, counting requests; with a user, only to Basic auth as that user. */
	private static String serve(String path, String type, byte[] body, String user, String password) {
		AtomicInteger hits = new AtomicInteger();
		sHits.put(path, hits);
		HttpContext context = sServer.createContext(path, exchange -> {
			// Counts before replying. With an authenticator, a request that fails Basic auth never
			// reaches this handler and so is not counted.
			hits.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", type);
			// Sends a fixed Content-Length. A zero-length body would make HttpServer switch to
			// chunked encoding, because 0 means that to it.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// Without a user the path is open. With one, every request must carry exactly that user
		// and password.
		if (user != null)
			context.setAuthenticator(new BasicAuthenticator("apps") {
				public boolean checkCredentials(String u, String p) {
					return u.equals(user) && p.equals(password);
				}
			});
		// Absolute URL built from the server's real port, ready to pass as Host extras.
		return "http://127.0.0.1:" + sServer.getAddress().getPort() + path;
	}

	private static String serve(String path, String xml) {
		return serve(path, "text/xml", xml.getBytes(UTF_8), null, null);
	}

	/**
	 * Minimal app with a single Text "t". The id attribute is added only when given, so callers
	 * can choose whether the result names an app code. The text is inserted without escaping and
	 * must be XML-safe.
	 */
	private static String app(String id, String text) {
		return "<rfapp" + (id == null ? "" : " id=\"" + id + "\"") + "><view><widgets><Text id=\"t\"><property name=\"text\">"
				+ text + "</property></Text></widgets></view></rfapp>";
	}

	private static void appFile(String code, String text) throws Exception {
		// AppServer answers app code X with the file X.xml, so this file is what that code
		// resolves to.
		Files.write(new File(sApps, code + ".xml").toPath(), text.getBytes(UTF_8));
	}

	@Test
	public void rfmlOverHttpIsReusedFromTheTextCache() throws Exception {
		String url = serve("/net/cached.xml", app(null, "Fetched"));
		assertEquals("Fetched", new Host().start(Host.extras(url)).text("t"));
		assertEquals("Fetched", new Host().start(Host.extras(url)).text("t"));
		assertEquals(1, sHits.get("/net/cached.xml").get());
		String lines = serve("/net/lines.xml", app(null, "one\ntwo"));
		// The first start reads the network copy and the second the cached one. Equal texts show
		// that a line break survives the round trip through the cache.
		assertEquals(new Host().start(Host.extras(lines)).text("t"), new Host().start(Host.extras(lines)).text("t"));
	}

	@Test
	public void imagesOverHttpAreCachedWhileDecodedAndReadFromTheCache() throws Exception {
		byte[] red = WidgetTest.png(8, 6, Color.RED), blue = WidgetTest.png(8, 6, Color.BLUE);
		String image = serve("/net/red.png", "image/png", red, null, null);
		String background = serve("/net/blue.png", "image/png", blue, null, null);
		String url = serve("/net/image.xml", "<rfapp><view><widgets><Image id=\"i\"><property name=\"image\">" + image
				+ "</property></Image><VerticalLayout id=\"panel\"><property name=\"width\">50</property><property name=\"height\">50</property>"
				+ "<property name=\"background-image\">" + background + "</property></VerticalLayout></widgets></view></rfapp>");

		// The first pass downloads both images, and the second must decode them from the cache.
		// Each pass checks both the image widget and a layout's background-image.
		for (int i = 0; i < 2; i++) {
			Host host = new Host().start(Host.extras(url));
			ImageView view = ((RFImageWidget) ((RFWidgetHolder) host.view("i")).getWidget()).getImageView();
			assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(3, 3));
			assertEquals(Color.BLUE, ((BitmapDrawable) host.view("panel").getBackground()).getBitmap().getPixel(3, 3));
		}
		assertEquals(1, sHits.get("/net/red.png").get());
		assertEquals(1, sHits.get("/net/blue.png").get());
		// The cache writes under the app's files directory, one file per URL, named by
		// Cache.happyfilename.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// The cached file must hold exactly the downloaded bytes, not a re-encoded bitmap.
		assertArrayEquals(red, Files.readAllBytes(new File(files, Cache.happyfilename(image)).toPath()));
		assertArrayEquals(blue, Files.readAllBytes(new File(files, Cache.happyfilename(background)).toPath()));
	}

	@Test
	public void startTrimsTheCacheByAgeThenBySize() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
		long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
		File old = file(dir, "old", 1, now - 8 * day);
		// 12 << 20 is 12,582,912 bytes, which is 12 MiB. Two such files together are what the size
		// trim has to cut.
		File big = file(dir, "big", 12 << 20, now - 3 * day);
		File newer = file(dir, "newer", 12 << 20, now - 2 * day);
		File small = file(dir, "small", 1, now);
		// A start with no extras still runs the trim.
		new Host().start(null);
		// Expected result: the eight-day-old file goes by age, and of the two 12 MiB files only
		// the older one goes by size, leaving the newer large file and the fresh small one.
		assertFalse(old.exists());
		assertFalse(big.exists());
		assertTrue(newer.exists());
		assertTrue(small.exists());
	}

	private static File file(File dir, String name, int size, long modified) throws Exception {
		File f = new File(dir, name);
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// setLength makes a file of that size without writing data.
			raf.setLength(size);
		}
		f.setLastModified(modified);
		return f;
	}

	@Test
	public void appCodeStartsTheAppThatItsResultHolds() throws Exception {
		// Here the code's result is the app itself, so no second download happens.
		appFile("0A1B-0001", app(null, "Inline app"));
		Host host = new Host().start(Host.extras("0A1B-0001"));
		assertEquals("Inline app", host.text("t"));
	}

	@Test
	public void appCodeWithAppUrlDownloadsTheAppWithBasicAuth() throws Exception {
		String url = serve("/net/guarded/app.xml", "text/xml", app(null, "Guarded app").getBytes(UTF_8), "alice", "s3cret");
		// The code's result holds only an appurl. The app must then be downloaded from that URL
		// with the credentials taken from the intent extras; without them the guarded path would
		// reject the request.
		appFile("0A1B-0002", "<rfapp id=\"0A1B-0002\" appkey=\"k2\" appurl=\"" + url + "\"/>");
		Intent extras = Host.extras("0A1B-0002").putExtra("auth-username", "alice").putExtra("auth-password", "s3cret");
		Host host = new Host().start(extras);
		assertEquals("Guarded app", host.text("t"));
		// The app code stays set after the indirect download.
		assertEquals("0A1B-0002", LoadView.getAppCode());
	}

	@Test
	public void lifecycleEventsReachTheLogServerTenAtATime() throws Exception {
		// The id makes the app code appear in the logged events.
		String url = serve("/net/logged.xml", app("0A1B-0003", "Logged"));
		Host host = new Host().start(Host.extras(url));
		File log = new File(sApps, "LogActions.log");
		// the queue may hold up to nine events of earlier tests; a pause and a resume add two
		for (int i = 0; i < 6 && !read(log).contains("0A1B-0003"); i++) {
			host.stack.get(0).pause().resume();
			host.settle();
		}
		String posted = read(log);
		// Keeps only the last posted batch, which must be this app's.
		posted = posted.substring(posted.lastIndexOf("<LogActions>"));
		assertTrue(posted, posted.contains("<applicationcode>0A1B-0003</applicationcode>"));
		assertTrue(posted, posted.contains("<event>app.background</event>"));
		// Splitting on "<action>" yields one more piece than there are matches; for example
		// "a<action>b<action>c" gives 3 pieces, which means 2 actions. Exactly ten actions are
		// expected.
		assertEquals(posted, 10, posted.split("<action>").length - 1);
	}

	private static String read(File file) throws Exception {
		// A missing file reads as empty, so the loop's check works before the first post.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
	}

	@Test
	public void appCodeUnknownOrNotXmlShowsNoApp() throws Exception {
		Host host = new Host().start(Host.extras("0A1B-0404"));
		// The unknown code makes the request to GetConfigXML.api fail, and the toast shows that
		// exact URL.
		assertEquals("Network request failed: https://localhost:" + sAppServerPort
				+ "/v2/Application/GetConfigXML.api?applicationcode=0A1B-0404", ShadowToast.getTextOfLatestToast());
		// No "#" in host.tree() is how these tests check that no app was built.
		assertFalse(host.tree().contains("#"));

		// Clears the earlier toast so that the null check below concerns only the second start.
		ShadowToast.reset();
		// A result that is not XML gives neither a toast nor an app.
		appFile("0A1B-0005", "this is not xml");
		host = new Host().start(Host.extras("0A1B-0005"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(host.tree().contains("#"));
	}

	@Test
	public void urlThatDoesNotAnswerLeavesThePageBlankAndLoadingGoesOn() throws Exception {
		int port;
		// Takes a free port and closes the socket, so nothing listens there and the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Host host = new Host().start(Host.extras("http://127.0.0.1:" + port + "/net/none.xml"));
		assertFalse(host.tree().contains("#"));
		assertNull(ShadowToast.getTextOfLatestToast());
		// A later load on a working URL must still succeed after the failed one.
		String url = serve("/net/after.xml", app(null, "Next"));
		assertEquals("Next", new Host().start(Host.extras(url)).text("t"));
	}

	/** Both makeRequest overloads post when asked, and a Uri without a query keeps its URL, as server and handler see them. */
	@Test
	public void makeRequestPostsWhenAskedAndKeepsAUriWithoutQuery() throws Exception {
		Map<String, String> methods = new ConcurrentHashMap<>();
		// One context on the "/net/method/" prefix catches all three subpaths and records each
		// request's method.
		sServer.createContext("/net/method/", exchange -> {
			methods.put(exchange.getRequestURI().getPath(), exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("ok".getBytes(UTF_8));
			}
		});
		String base = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/net/method/";
		List<String> urls = new CopyOnWriteArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				urls.add(((WebRequest) msg.obj).getURL());
				EntityUtils.consumeQuietly(((WebRequest) msg.obj).getHttpEntity());   // gives its connection back
			}
		};
		// The String and Uri overloads both ask for POST. The queued request uses its default
		// method, which is not asserted.
		WebService.makeRequest(base + "string", true, handler);
		WebService.makeRequest(Uri.parse(base + "uri"), true, handler);
		new WebService().queueNetworkRequest(Uri.parse(base + "queued"), handler);
		// Waits for three handler calls, one for each request.
		await(urls, 3);
		assertEquals("POST", methods.get("/net/method/string"));
		assertEquals("POST", methods.get("/net/method/uri"));
		// The URL that the handler sees for a query-less Uri must equal the text it was built
		// from, with nothing appended.
		assertTrue(urls.toString(), urls.containsAll(Arrays.asList(base + "uri", base + "queued")));

		// a post with a body is not the same request as one without
		NetworkOperation plain = new NetworkOperation(base, handler), withBody = new NetworkOperation(base, handler);
		plain.usePost();
		withBody.usePost();
		withBody.setBody("x");
		// The body takes part in NetworkOperation.equals, so two posts to the same URL count as
		// different requests.
		assertFalse(plain.equals(withBody));
	}

	/** Runs the main looper until the list holds n items or 10 s pass. */
	private static void await(List<?> list, int n) throws Exception {
		// The main looper is stepped 25 ms at a time while the sleep lets background threads
		// progress. On timeout the method simply returns, and the caller's asserts report the
		// failure.
		for (long end = System.currentTimeMillis() + 10000; list.size() < n && System.currentTimeMillis() < end; Thread.sleep(25))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
	}

	/** A restart while the queue's worker runs keeps one worker; stop ends the worker and its pool's threads. */
	@Test
	public void restartKeepsOneWorkerAndStopEndsTheQueueThreads() throws Exception {
		// Stops any worker left by earlier tests before the snapshot, so threads from this test
		// can be told apart.
		WebService.stop();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		List<Object> done = new CopyOnWriteArrayList<>();
		WebService.makeRequest(serve("/net/worker.xml", app(null, "w")), new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				done.add(msg.obj);
				EntityUtils.consumeQuietly(((WebRequest) msg.obj).getHttpEntity());
			}
		});
		// The worker has now handled one request and is running when restart is called.
		await(done, 1);
		new WebService().restart();
		Thread.sleep(500);   // a worker that restart started has reached its loop
		List<Thread> queueThreads = new ArrayList<>();
		int workers = 0;
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// A queue thread is a new thread whose stack shows ProcessingThread.run, or a new
			// thread with the "pool-" prefix that Executors' default thread factory uses. Only the
			// first kind counts as a worker.
			boolean worker = Arrays.toString(e.getValue()).contains("ProcessingThread.run");
			if (!before.contains(e.getKey()) && (worker || e.getKey().getName().startsWith("pool-")))
				queueThreads.add(e.getKey());
			workers += worker && !before.contains(e.getKey()) ? 1 : 0;
		}
		assertEquals(1, workers);
		WebService.stop();
		for (Thread t : queueThreads) {
			// After stop, each queue thread must end within five seconds.
			t.join(5000);
			assertFalse(t.getName(), t.isAlive());
		}
	}

	/** A live bitmap released to a count of zero is recycled and no longer handed out. */
	@Test
	public void bitmapReleasedToZeroLeavesTheLiveCache() throws Exception {
		BitmapCache cache = new BitmapCache(RuntimeEnvironment.getApplication());
		cache.addBitmap("live", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		// A single release brings the bitmap just added to a count of zero; the bitmap must then
		// be recycled and getBitmap must return null.
		cache.releaseBitmap("live");
		assertNull(cache.getBitmap("live"));
	}
}
