/*
 * Links an Android view back to the widget it shows, so code holding only the view can reach the
 * widget.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.RFWidget;

/**
 * Implemented by every view that shows a widget. Parent layouts cast each child view to it, so a
 * child view that does not implement it fails with a ClassCastException.
 */
public abstract interface RFWidgetHolder
{
    public abstract RFWidget getWidget();
}
