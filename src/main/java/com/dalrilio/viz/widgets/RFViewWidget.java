/*
 * Wraps a plain RFView as a widget, building the view at construction only when tag values are
 * assigned.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.views.RFView;

import java.util.List;

public class RFViewWidget extends RFWidget {
    public RFViewWidget(Activity activity, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) {
		super(activity, widgetName, objectList);
		
		// When the flag is false, createView is not called here, so mView keeps whatever the
		// superclass constructor left.
		if (fAssignTagValues) {
			createView(activity);
		}
    }
    
	@Override
	public void createView(Context context) {
		mView = new RFView(this, context);
	}
}
