/*
 * Plain stand-in for ItemizedOverlay of the Google Maps v1 add-on (com.google.android.maps),
 * written for this project. The add-on is not served by any package registry. It draws the
 * markers of the items taken in by the last populate().
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Inherits Overlay's onTouchEvent, so taps on markers are never reported; the add-on's
 * ItemizedOverlay hit-tests its markers and calls onTap.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefault;
	private volatile List<Item> mPopulated = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefault = defaultMarker;
	}

	/**
	 * Sets the bounds so that the drawable's bottom centre is at (0,0), the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/**
	 * Takes in the items from createItem(0) to createItem(size() - 1).
	 */
	protected final void populate() {
		int count = size();
		List<Item> items = new ArrayList<Item>(count);
		for (int i = 0; i < count; i++)
			items.add(createItem(i));
		mPopulated = items;
	}

	public abstract int size();

	protected abstract Item createItem(int i);

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		Point point = new Point();
		for (Item item : mPopulated) {
			Drawable marker = item.getMarker(0);
			if (marker == null)
				marker = mDefault;
			mapView.getProjection().toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
		return false;
	}
}
