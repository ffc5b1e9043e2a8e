/*
 * Binds a plain View to its RFWidget through the view tag; the View itself draws only its
 * background, and the widget paints the rest.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * View that keeps its RFWidget in the view tag.
 */
public class RFHorizontalRuleView extends View implements RFWidgetHolder {
    protected final String TAG = "RFHorizontalRuleView";

    public RFHorizontalRuleView(RFWidget widget, Context context) {
        super(context);
        // getWidget casts the tag back, so replacing it with anything other than an RFWidget makes
        // drawing throw ClassCastException.
        this.setTag(widget);
    }

    public RFWidget getWidget() {
        RFWidget widget = (RFWidget) this.getTag();
        return widget;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The widget draws on top of whatever the platform drew.
        getWidget().draw(canvas);
    }
}
