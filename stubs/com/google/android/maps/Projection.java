/*
 * Plain stand-in for Projection of the Google Maps v1 add-on (com.google.android.maps), written
 * for this project. The add-on is not served by any package registry.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * Screen position of in, relative to the map view; stored in out (a new Point if out is null).
	 */
	Point toPixels(GeoPoint in, Point out);
}
