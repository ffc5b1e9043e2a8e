/*
 * Runs RFML pages that contain map and ad widgets through Host and checks the resulting RFMapView
 * and ad views. The map tests build a page around an inline XML data provider with mapPage. They
 * then read pins through the map's RFMapOverlay, compare positions as micro-degree strings through
 * e6, and reach taps or drawn pixels through the map's projection. The ad tests build each ad with
 * ad, whose loaded and failed actions write into the state Text, and compare sizes in device
 * pixels with assertSize. Before each test, the API and log authorities are pointed at a local
 * address.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dalrilio.viz.MediaWidgetTest.await;
import static com.dalrilio.viz.MediaWidgetTest.label;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.brarivel.mgd.MapBrariVel;
import com.dalrilio.viz.maps.RFMapItem;
import com.dalrilio.viz.maps.RFMapOverlay;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.views.RFMapView;
import com.dalrilio.viz.widgets.CGSize;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

/** Map (in MapBrariVel on the Maps stand-in) and Ad (on the ad stand-in), started from RFML in BrariVel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapAdTest {

	/** The app's remote log and app-code lookups go to this machine, where nothing answers. */
	@Before
	public void localServices() {
		// These are static fields, so they are set before Host starts the app.
		WebService.DALRILIO_API_AUTHORITY = "127.0.0.1:9";
		WebService.DALRILIO_LOG_AUTHORITY = "127.0.0.1:9";
	}

	/**
	 * Uses micro-degrees as ints, so 51.60, -0.02 reads as "51600000,-20000" and the comparison
	 * has no floating-point rounding.
	 */
	static String e6(GeoPoint point) {
		return point.getLatitudeE6() + "," + point.getLongitudeE6();
	}

	@SuppressWarnings("unchecked")
	static RFMapOverlay<RFMapItem> pins(RFMapView map) {
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof RFMapOverlay)
				return (RFMapOverlay<RFMapItem>) overlay;
		return null;
	}

	static String mapPage(String places, String properties) {
		// The places markup is wrapped in CDATA so that the provider receives it whole as its data
		// property. The map fills the page.
		return "<rfapp><view><datasources><RFXMLDataProvider id=\"places\"><property name=\"data\"><![CDATA[<places>" + places
				+ "</places>]]></property></RFXMLDataProvider></datasources><widgets><RFMapWidget id=\"map\">"
				+ "<property name=\"width\">100%</property><property name=\"height\">100%</property>" + properties
				+ "</RFMapWidget></widgets></view></rfapp>";
	}

	@Test
	public void mapShowsPinsFromAProviderAndATapOnAPinRunsItsActions() throws Exception {
		// Serves two 12 by 24 icons under different URLs, one for each place.
		String icon = Host.serve("/map/pin.png", "image/png", WidgetTest.png(12, 24, Color.GREEN));
		String flag = Host.serve("/map/flag.png", "image/png", WidgetTest.png(12, 24, Color.GREEN));
		String url = Host.serve("/map/pins.xml", mapPage(
				"<place><name>Harbour</name><lat>51.50</lat><lon>-0.12</lon><icon>" + icon + "</icon></place>"
						+ "<place><name>Castle</name><lat>51.60</lat><lon>-0.02</lon><icon>" + flag + "</icon></place>",
				"<property name=\"row-data-id\">places</property><property name=\"row-data-path\">/places/place</property>"
						+ "<property name=\"item-latitude\">[data:row(\"lat\")]</property><property name=\"item-longitude\">[data:row(\"lon\")]</property>"
						+ "<property name=\"item-title\">[data:row(\"name\")]</property><property name=\"item-icon\">[data:row(\"icon\")]</property>"
						+ "<actions><alert on=\"touch\"><property name=\"title\">[data:row(\"name\")]</property></alert></actions>"));
		Host host = new Host().start(Host.extras(url));
		assertTrue(host.activity() instanceof MapBrariVel);
		RFMapView map = (RFMapView) host.view("map");
		RFMapOverlay<RFMapItem> pins = pins(map);
		// Waits for both items and for the second item's marker, which only appears once its icon
		// has loaded.
		await(host, () -> pins.getItems().size() == 2 && pins.getItems().get(1).getMarker(0) != null);
		assertEquals(2, pins.getItems().size());
		// Castle's longitude of -0.02 becomes -20000 micro-degrees.
		assertEquals("51600000,-20000", e6(pins.getItems().get(1).getPoint()));
		assertEquals(24, pins.getItems().get(1).getMarker(0).getIntrinsicHeight());
		// zoom to fit: centred between the pins
		assertEquals("51550000,-70000", e6(map.getMapCenter()));

		// Zoom to fit centres the map at ((51.50+51.60)/2, (-0.12−0.02)/2) = (51.55, −0.07). The
		// tap adds the map's window origin to Castle's pixel position and moves up 12, half the
		// icon's 24-pixel height.
		Point at = map.getProjection().toPixels(pins.getItems().get(1).getPoint(), null);
		int[] origin = new int[2];
		map.getLocationInWindow(origin);
		host.tap(origin[0] + at.x, origin[1] + at.y - 12);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		// The alert takes its title from the tapped row's name, so it reads Castle and not
		// Harbour.
		assertEquals("Castle", shadowOf(alert).getTitle().toString());
	}

	@Test
	public void mapWithPlainNumbersForItemPositionsShowsNoPins() throws Exception {
		// Plain numbers in place of data:row expressions leave the overlay with no items.
		String url = Host.serve("/map/plain.xml", mapPage("<place><name>Harbour</name></place>",
				"<property name=\"row-data-id\">places</property><property name=\"row-data-path\">/places/place</property>"
						+ "<property name=\"item-latitude\">51.5</property><property name=\"item-longitude\">-0.12</property>"));
		Host host = new Host().start(Host.extras(url));
		assertTrue(host.activity() instanceof MapBrariVel);
		assertEquals(0, pins((RFMapView) host.view("map")).getItems().size());
	}

	@Test
	public void mapTakesItsCentreZoomTypeAndShowsTheUsersLocation() throws Exception {
		// Grants the location permissions that show-user-location needs before the page starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		String url = Host.serve("/map/centre.xml", mapPage("", "<property name=\"center-lat\">48.85</property><property name=\"center-lon\">2.35</property>"
				+ "<property name=\"zoom-level\">12</property><property name=\"map-type\">satellite</property>"
				+ "<property name=\"show-user-location\">YES</property>"));
		Host host = new Host().start(Host.extras(url));
		RFMapView map = (RFMapView) host.view("map");
		assertEquals("48850000,2350000", e6(map.getMapCenter()));
		assertEquals(12, map.getZoomLevel());
		assertTrue(map.isSatellite());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.851);
		here.setLongitude(2.352);
		here.setTime(System.currentTimeMillis());
		// A GPS fix just beside the centre is delivered through the LocationManager shadow, and
		// the test settles before drawing.
		shadowOf((LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		host.settle();
		// Draws the map into a bitmap. The pixel at the fix's projected position must be mostly
		// blue, and a failure message shows that pixel in hex.
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(drawn));
		Point at = map.getProjection().toPixels(new GeoPoint(48851000, 2352000), null);
		int pixel = drawn.getPixel(at.x, at.y);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 100);
	}

	static String ad(String id, String size) {
		// The ad-loaded and ad-failed-load actions write "loaded id" or "failed id" into the state
		// Text, which starts as "none".
		return "<Ad id=\"" + id + "\"><property name=\"admob-unit-id\">a14e0000000000</property><property name=\"admob-banner-size\">" + size
				+ "</property><actions><modify on=\"ad-loaded\"><property name=\"widget-id\">state</property><values><property name=\"text\">loaded "
				+ id + "</property></values></modify><modify on=\"ad-failed-load\"><property name=\"widget-id\">state</property><values>"
				+ "<property name=\"text\">failed " + id + "</property></values></modify></actions></Ad>";
	}

	static String adPage(String ads) {
		return "<rfapp><view><widgets><VerticalLayout id=\"page\"><property name=\"width\">100%</property><property name=\"height\">100%</property>"
				+ "<widgets><Text id=\"state\"><property name=\"text\">none</property></Text>" + ads + "</widgets></VerticalLayout></widgets></view></rfapp>";
	}

	static void assertSize(View view, int width, int height) {
		// Compares as one "WxH" string, with each virtual size converted to device pixels and
		// truncated, so a failure shows both dimensions.
		assertEquals((int) CGSize.widthToDevice(width) + "x" + (int) CGSize.heightToDevice(height), view.getWidth() + "x" + view.getHeight());
	}

	@Test
	public void adShowsABannerOfEachSizeAndTellsWhenItLoaded() throws Exception {
		// Each of the four banner sizes, 320x50, 468x60, 728x90 and 300x250, must keep its own
		// size.
		String url = Host.serve("/ad/sizes.xml", adPage(ad("banner", "320x50") + ad("iab", "468x60") + ad("board", "728x90") + ad("rect", "300x250")));
		Host host = new Host().start(Host.extras(url));
		assertSize(host.view("banner"), 320, 50);
		assertSize(host.view("iab"), 468, 60);
		assertSize(host.view("board"), 728, 90);
		assertSize(host.view("rect"), 300, 250);
		// Whichever ad loaded last wrote the text, so only the prefix is checked.
		assertTrue(label(host, "state").startsWith("loaded "));
	}

	@Test
	public void adWithoutANetworkRunsItsFailedLoadActions() throws Exception {
		// With no active network, the one ad must run its failed-load actions.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String url = Host.serve("/ad/offline.xml", adPage(ad("banner", "320x50")));
		Host host = new Host().start(Host.extras(url));
		assertEquals("failed banner", label(host, "state"));
	}

	@Test
	public void adOfAnUnknownSizeIsABannerAndWithoutAUnitIdTakesNoSpace() throws Exception {
		// 250x250 is not one of the four sizes, so it falls back to 320 by 50. The ad without
		// admob-unit-id has no view. after lies less than 20 pixels below odd's bottom, which
		// shows that none took up no room.
		String url = Host.serve("/ad/rules.xml", adPage(ad("odd", "250x250")
				+ "<Ad id=\"none\"><property name=\"admob-banner-size\">300x250</property></Ad><Text id=\"after\"><property name=\"text\">after</property></Text>"));
		Host host = new Host().start(Host.extras(url));
		assertSize(host.view("odd"), 320, 50);
		assertNull(host.view("none"));
		int[] odd = new int[2], after = new int[2];
		host.view("odd").getLocationInWindow(odd);
		host.view("after").getLocationInWindow(after);
		assertTrue(after[1] < odd[1] + host.view("odd").getHeight() + 20);
	}
}
