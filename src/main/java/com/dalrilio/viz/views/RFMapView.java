package com.dalrilio.viz.views;

import android.content.Context;

import com.google.android.maps.MapView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/*
 *  Note: To display a Google map correctly, a MapView API key is required.
 *  The key is read from the map_api_key string resource.
 */

public class RFMapView extends MapView implements RFWidgetHolder {
	
	/**
	 * Keeps the widget as the view tag. getWidget casts it back, so it must stay an RFWidget.
	 */
	public RFMapView(RFWidget widget, Context context) { 
		super(context, context.getResources().getString(R.string.map_api_key));
		setTag(widget);
	}
	
	// RFWidgetHolder interface
	
	public RFWidget getWidget() {
		RFWidget widget=(RFWidget)getTag();
		return widget;
	}

}
