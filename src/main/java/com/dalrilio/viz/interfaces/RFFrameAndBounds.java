/*
 * Lets layout code read a container's frame and bounds as CGRect values and set its frame; bounds
 * have no setter here.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.CGRect;

/**
 * Implemented by container views that report their frame (position and size in the parent) and
 * their bounds.
 */
public abstract interface RFFrameAndBounds
{
    public abstract CGRect getFrame();
    public abstract CGRect getBounds();
    public abstract void setFrame(CGRect rect);
}
