/*
 * Plain stand-in for OverlayItem of the Google Maps v1 add-on (com.google.android.maps), written
 * for this project. The add-on is not served by any package registry. An item is a point and a
 * marker; the title and snippet are not shown by this stand-in.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint mPoint;
	private Drawable mMarker;

	/**
	 * title and snippet are dropped; the add-on's OverlayItem keeps them for getTitle and
	 * getSnippet.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * The marker set with setMarker, or null for the overlay's default marker. The state is ignored.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
