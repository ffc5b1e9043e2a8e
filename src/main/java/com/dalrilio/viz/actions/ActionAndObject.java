/*
 * Holds one RFAction and one RFObject in public fields that the constructor sets and callers may
 * reassign.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;

@SuppressWarnings("unused")
public class ActionAndObject {

    // associates an action with an object

    public ActionAndObject(RFAction action, RFObject object) {
        this.action = action;
        this.object = object;
    }

    public RFAction action;
    public RFObject object;
}
