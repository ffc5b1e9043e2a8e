/*
 * Plain stand-in for MapView of the Google Maps v1 add-on (com.google.android.maps), written for
 * this project. The add-on is not served by any package registry, and it is no renderer: it loads
 * no tiles, draws a plain background and then its overlays, and passes touches to the overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	volatile GeoPoint mCenter = new GeoPoint(0, 0);
	volatile int mZoom = MapController.MIN_ZOOM;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private boolean mSatellite = false;

	/**
	 * Linear: the centre is the middle of the view, and the spans cover its width and height.
	 */
	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			GeoPoint center = mCenter;
			long dx = (long) (in.getLongitudeE6() - center.getLongitudeE6()) * getWidth() / getLongitudeSpan();
			long dy = (long) (in.getLatitudeE6() - center.getLatitudeE6()) * getHeight() / getLatitudeSpan();
			out.x = getWidth() / 2 + (int) dx;
			out.y = getHeight() / 2 - (int) dy;
			return out;
		}
	};

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	/**
	 * Spans in microdegrees at a zoom level: the whole world at 0, halved at each level.
	 */
	static int latitudeSpan(int zoom) {
		return 180000000 >> zoom;
	}

	static int longitudeSpan(int zoom) {
		return 360000000 >> zoom;
	}

	/**
	 * Does nothing: this stand-in has no zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	/**
	 * Only darkens the background.
	 */
	public void setSatellite(boolean on) {
		mSatellite = on;
		postInvalidate();
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getLatitudeSpan() {
		return latitudeSpan(mZoom);
	}

	public int getLongitudeSpan() {
		return longitudeSpan(mZoom);
	}

	public Projection getProjection() {
		return mProjection;
	}

	/**
	 * Lays out no children, so views added to this map get no position or size; the add-on's
	 * MapView places them by their MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(64, 80, 64) : Color.rgb(232, 228, 216));
		long when = getDrawingTime();
		// Each overlay is drawn once, with shadow false, and a true return is ignored; the add-on
		// draws a shadow pass first and redraws when draw asks for it.
		for (int i = 0; i < mOverlays.size(); i++)
			mOverlays.get(i).draw(canvas, this, false, when);
	}

	/**
	 * The last overlay added is asked first; the first that returns true consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(event, this))
				return true;
		}
		// Unless an overlay consumes it, the touch goes to ViewGroup's default, so dragging never
		// pans the map as it does in the add-on.
		return super.onTouchEvent(event);
	}
}
