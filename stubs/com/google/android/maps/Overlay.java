/*
 * Plain stand-in for Overlay of the Google Maps v1 add-on (com.google.android.maps), written for
 * this project. The add-on is not served by any package registry. MapView draws its overlays and
 * passes touches to them.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	/**
	 * Draws nothing. Returns true to ask for another redraw right away.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}

	/**
	 * Returns true when the touch is consumed, so that overlays below do not see it.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
