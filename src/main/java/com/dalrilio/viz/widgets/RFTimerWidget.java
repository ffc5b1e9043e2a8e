package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View-less widget that runs its "timer-fired" actions after an interval, once or repeatedly,
 * until stopped or disabled.
 */
public class RFTimerWidget extends RFWidget {

	/**
	 * One Timer, and so one background thread, is shared by all timer widgets; actions run on that
	 * thread, not the UI thread.
	 */
	protected static Timer sTimer = null;
	protected TimerTask mTimerTask;
	
	protected int mTimerInterval = 1000;
	protected boolean mRepeat = false;
	protected boolean mEnabled = true;
	
	/**
	 * RFTimerWidget internal method
	 * Create the RFWidget.
	 * @param activity
	 * @param fAssignTagValues
	 * @param inName Name of this Widget
	 * @param objectList
	 */
	public RFTimerWidget(Activity activity, boolean fAssignTagValues, String inName, List<RFObject> objectList) {
		super(activity, inName, objectList);
		if (sTimer == null) {
			sTimer = new Timer();
		}
		mView = null;
	}

	/**
	 * RFTimerWidget private method
	 * The timer has no view.
	 */
	@Override
	public void createView(Context activity) {
	}

	public static void purge() {		
		if (sTimer != null) {
			// purge only drops cancelled tasks from the queue; scheduled tasks keep running.
			sTimer.purge();
		}
	}
	
	/* (non-Javadoc)
	 * Get one or more properties of the RFTimerWidget.  Any unrecognized (widget generic)
	 * properties are returned.
	 */
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> inPropValuesToGet) {
    	ArrayList<TagValue> unprocessedPropValues = new ArrayList<TagValue>();
		TagValue propValue;
		for (int i = 0;  i < inPropValuesToGet.size();  i++) {
			propValue = inPropValuesToGet.get(i);
			
			// interval-in-seconds="1.0"  -- timer interval in seconds
			if (propValue.mTag.equals("interval-in-seconds")) {
				// Milliseconds are reported as seconds, e.g. 1500 gives "1.5".
				propValue.mValue = Float.toString(((float)mTimerInterval) / 1000);
			}
			// enabled="yes"  
			else if (propValue.mTag.equals("enabled")) {
				propValue.mValue = Utility.toYesNo(mEnabled);
			}
			// repeat="yes"  
			else if (propValue.mTag.equals("repeat")) {
				propValue.mValue = Utility.toYesNo(mRepeat);
			}
			else {
				unprocessedPropValues.add(propValue);
			}
		}
		return unprocessedPropValues;
	}
	
	/* (non-Javadoc)
	 * Set one or more properties of the RFTimerWidget.  Any unrecognized (widget generic)
	 * properties are returned.
	 */
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> inPropValuesToSet, boolean inAddShortcodes, boolean inExecuteActions) throws RFShortcodeException {
		List<TagValue> currPropValues = super.setPropertiesInternal(inPropValuesToSet, inAddShortcodes, inExecuteActions);
		
		// Snapshot of the old settings, used below to detect whether the task must be rescheduled.
		int historicalInterval = mTimerInterval;
		boolean historicalRepeat = mRepeat;
		
		ArrayList<TagValue> unprocessedPropValues = new ArrayList<TagValue>();
		TagValue propValue;
		for (int i = 0;  i < currPropValues.size();  i++) {
			propValue = currPropValues.get(i);
			// Properties with a null value are ignored and not returned as unprocessed.
			if (propValue.mValue != null) {
				// interval-in-seconds="1.0"  -- timer interval in seconds
				if (propValue.mTag.equals("interval-in-seconds")) {
					// E.g. "0.25" gives 250 ms; fractions below a millisecond truncate.
					// Timer.schedule rejects a negative delay, and a repeating schedule needs a
					// period above zero.
					mTimerInterval = (int)(Float.parseFloat(propValue.mValue) * 1000);		// Android uses milliseconds
				}
				// enabled="yes"  
				else if (propValue.mTag.equals("enabled")) {
					mEnabled = Utility.getBoolean(propValue.mValue);
				}
				// repeat="yes"  
				else if (propValue.mTag.equals("repeat")) {
					mRepeat = Utility.getBoolean(propValue.mValue);
				}
				else {
					unprocessedPropValues.add(propValue);
				}
			}
		}
		
		// Turn the timer off if it's not enabled
		if (!mEnabled) {
			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
		} 
		
		// Create or recreate the timer when the interval or repeat setting changed, or none is scheduled
		else if ((mEnabled && ((mTimerInterval != historicalInterval) || (mRepeat != historicalRepeat))) ||
				(mTimerTask == null)) {

			// A cancelled TimerTask cannot be scheduled again, so a new task is always created.
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			
			mTimerTask = new RFTimerTask(mObjectList);
			
			if (mRepeat) {
				sTimer.schedule(mTimerTask, mTimerInterval, mTimerInterval);
			} else {
				sTimer.schedule(mTimerTask, mTimerInterval);
			}
		}
		
		return unprocessedPropValues;
	}

	public boolean execute(List<RFObject> objectList) {
		return true;
	}
	
	/**
	 * RFTimerWidget private method
	 * Timer task that runs the widget's "timer-fired" actions.
	 */
	private class RFTimerTask extends TimerTask {
		protected List<RFObject> mObjectList;
        public RFTimerTask(List<RFObject> objectList) {
        	mObjectList = objectList;
        }
        @Override
        public void run() {
        	// Do not process fired action if timer has been canceled.
        	if (mTimerTask != null) {
        		executeMatchingActions("timer-fired", mObjectList);
        	}
        }
    }
	
	/*
	 * RFTimerWidget private method
	 * Process "start" and "stop" messages
	 */
	@Override
	public boolean applyFunction(String functionName, RFPropertiesImpl prop, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception {

		
		// The base class gets the first chance at the function; true from it means handled.
		if (super.applyFunction(functionName, prop, objectList)) {
		} else if (functionName.equals("start")) {
			// A task already scheduled is replaced, not left running beside the new one.
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			mTimerTask = new RFTimerTask(mObjectList);
			if (mRepeat) {
				sTimer.schedule(mTimerTask, mTimerInterval, mTimerInterval);
			} else {
				sTimer.schedule(mTimerTask, mTimerInterval);
			}
		} else if (functionName.equals("stop")) {
			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
		} else {
			return false;
		}
		return true;
	}

}
