/*
 * Lets code walk and edit a widget tree without knowing each container's class: children come as
 * an array, and their views are attached or detached one at a time.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.RFWidget;

/**
 * Implemented by widgets that hold child widgets.
 */
public abstract interface RFWidgetContainer
{
    /**
     * The child widgets in order; callers index the array and read its length.
     */
    public abstract RFWidget[] getSubwidgets();
    /**
     * Adds a realized child's view to this container's view; realizeView calls it for each child.
     */
    public abstract void addSubview(RFWidget rfWidget);
    public abstract void removeSubview(RFWidget rfWidget);
}
