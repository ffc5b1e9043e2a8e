/*
 * Gives widgets and actions one route from any hosting activity to its LoadView, whatever the
 * activity's class.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.LoadView;

/**
 * Implemented by every activity that hosts RF widgets. Widgets and actions cast their activity to
 * this interface to reach the LoadView that runs it.
 */
public abstract interface RFActivityInterface
{
    public abstract LoadView getLoadView();
}
