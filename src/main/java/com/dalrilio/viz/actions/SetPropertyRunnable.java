/*
 * Runnable that applies a list of tag values to a target, then either executes it or queues a
 * widget re-layout. The constructor increments LoadView's action refresh count, and run decrements
 * it in its own try block. Thus each instance that runs balances the count even when applying the
 * values throws.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

public class SetPropertyRunnable implements Runnable 
{
	protected final String TAG = "SetPropertyRunnable";
    	
	protected List<TagValue> mTagValues;
	protected List<RFObject> mObjectList;
	protected RFObject mTarget;
	protected RFObject mCallerObject;
	
	public SetPropertyRunnable(RFObject callerObject, RFObject target, List<TagValue> tagValues, List<RFObject> objectList) {
		mTarget = target;
		mTagValues = tagValues;
		mObjectList = objectList;
		mCallerObject = callerObject;
		
		// An instance that is created but never run leaves this increment in place.
		LoadView.incrementActionRefreshCount();
	}

	@Override
	public void run() 
	{
		try {
			mTarget.setProperties(mTagValues, false, false);
			// When autoExecute says the values need no execution, a target that is not a widget
			// gets nothing further.
			if (mTarget.autoExecute(mTagValues)) {
				mTarget.execute(mCallerObject, mObjectList);
			} else if (mTarget instanceof RFWidget) {
				// the new values may change the widget's size, so it is laid out again
				((RFWidget) mTarget).addToRefreshList(mTagValues);
			}
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}
		// Reached also when setting or executing throws.
		try {
			LoadView.decrementActionRefreshCount(mTarget.getActivity());
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}
	}

}
