/*
 * Binds a FrameLayout to its RFWidget through the view tag; the frame draws nothing itself, and
 * setWidget can rebind the tag to another widget after construction.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.widget.FrameLayout;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * FrameLayout that keeps its RFWidget in the view tag. The widget measures and places the
 * children itself (an image or a movie surface, and a progress bar while it loads).
 */
public class RFSimpleFrame extends FrameLayout implements RFWidgetHolder {
    protected final String TAG = "RFSimpleFrame";

    public RFSimpleFrame(RFWidget widget, Context context) {
        super(context);
        this.setTag(widget);
    }

    public RFWidget getWidget() {
        RFWidget widget = (RFWidget) this.getTag();
        return widget;
    }

    public void setWidget(RFWidget widget) {
        // getWidget returns whatever was set last, here or in the constructor.
        this.setTag(widget);
    }
}
