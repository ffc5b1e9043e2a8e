/*
 * Binds an ImageView to its RFWidget through the view tag, letting the widget paint over the drawn
 * image in onDraw.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * ImageView that keeps its RFWidget in the view tag.
 */
public class RFImageView extends ImageView implements RFWidgetHolder {
    protected final String TAG = "RFImageView";

    public RFImageView(RFWidget widget, Context context) {
        super(context);
        // Stored as the tag, the widget is what getWidget and every onDraw call read back.
        this.setTag(widget);
    }

    public RFWidget getWidget() {
        RFWidget widget = (RFWidget) this.getTag();
        return widget;
    }

    protected void onDraw(Canvas canvas) {
        // super draws the image first, so the widget's drawing lands above it.
        super.onDraw(canvas);
        // The widget draws on top of whatever the platform drew.
        getWidget().draw(canvas);
    }
}
