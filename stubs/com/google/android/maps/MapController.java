/*
 * Plain stand-in for MapController of the Google Maps v1 add-on (com.google.android.maps),
 * written for this project. The add-on is not served by any package registry. It moves and zooms
 * the MapView stand-in, without animation.
 */
package com.google.android.maps;

public class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Returns the new zoom level, kept between 1 and 21.
	 */
	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mMapView.postInvalidate();
		return mMapView.mZoom;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.postInvalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Picks the deepest zoom level whose spans cover the given ones.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && (MapView.latitudeSpan(zoom) < latSpanE6 || MapView.longitudeSpan(zoom) < lonSpanE6))
			zoom--;
		setZoom(zoom);
	}
}
