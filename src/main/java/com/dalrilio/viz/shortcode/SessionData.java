/*
 * Holds one session variable's value and the objects showing it; RFSessionShortcode keeps one per
 * id and refreshes these objects when the value changes.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionData {
	public List<RFObject> mTargetList; // objects that use this
										// [session] shortcode
	public String mValue; // value saved

	public SessionData(String value_) {
		mValue = value_;
		mTargetList = new ArrayList<RFObject>();
	}

	public boolean addTarget(RFObject target) {
		for (RFObject obj : mTargetList) {
			// The comparison is by identity, so each object is listed once and a repeat returns
			// false.
			if (obj == target) { // only add once
				return false;
			}
		}
		mTargetList.add(target);
		return true;
	}

	public String toString() {
		return mValue + ":" + mTargetList.toString();
	}
}
