/*
 * Adds getTimeLeft to the platform Scroller, computed from its duration and the time already
 * passed.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.view.animation.Interpolator;

/**
 * android.widget.Scroller that also tells how long its animation has left to run.
 */
public class Scroller extends android.widget.Scroller {

    public Scroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /** Milliseconds left in the current scroll or fling, 0 once it is over. */
    public int getTimeLeft() {
        // A 250 ms fling started 100 ms ago reports 150; at 300 ms the negative result is clamped
        // to 0.
        return Math.max(0, getDuration() - timePassed());
    }
}
