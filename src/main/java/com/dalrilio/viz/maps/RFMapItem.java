/*
 * Adapts a map pin to OverlayItem by passing point, title and snippet straight through, adding no
 * state of its own.
 */
package com.dalrilio.viz.maps;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * One item (pin) of an RFMapOverlay: a point with a title and a snippet, either of which may be
 * null. Its marker is set later by the overlay, from the default marker or the item's icon.
 */
public class RFMapItem extends OverlayItem
{
	public RFMapItem(GeoPoint point, String title, String snippet)
	{
		super(point, title, snippet);
	}
}
