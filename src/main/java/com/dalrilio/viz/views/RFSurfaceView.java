/*
 * A SurfaceView that keeps its RFWidget in the view tag and, on each draw, lets that widget paint
 * over whatever the superclass drew. The one-argument constructor leaves the tag unset.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFSurfaceView extends SurfaceView implements RFWidgetHolder {
    protected final String TAG = "RFSurfaceView";

    public RFSurfaceView(Context context) {
        super(context);
    }

    public RFSurfaceView(RFWidget widget, Context context) {
        super(context);
        this.setTag(widget);
    }

    /**
     * Reads the widget back from the tag; the cast expects only an RFWidget to be stored there.
     */
    public RFWidget getWidget() {
        RFWidget widget = (RFWidget) this.getTag();
        return widget;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RFWidget rfWidget = getWidget();
        rfWidget.draw(canvas);
    }
}
