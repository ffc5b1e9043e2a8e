/*
 * Runnable that, when run, reapplies each widget's own tag values and executes it, for the target
 * and all subwidgets depth-first. Unlike RFRefreshAction it does not clear the tag values first.
 * An exception is logged and ends the rest of the traversal.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

public class RefreshRunnable implements Runnable 
{
	protected final String TAG = "RefreshRunnable";
    
	/**
	 * The caller, the list and this field are held from construction until run, which uses them
	 * unchanged.
	 */
	protected RFWidget mTarget;
	protected List<RFObject> mObjectList;
	protected RFObject mCallerObject;
	
	public RefreshRunnable(RFObject callerObject, RFWidget target, List<RFObject> objectList) 
	{
		mTarget = target;
		mObjectList = objectList;
		mCallerObject = callerObject;
	}
	
	protected void refreshRecursive(RFWidget rfWidget) throws Exception 
	{
		rfWidget.setProperties(rfWidget.getTagValues(), true, false);
		rfWidget.execute(mCallerObject, mObjectList);
		
		if (rfWidget instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer)rfWidget;
			for (RFWidget subWidget : container.getSubwidgets()) {
				refreshRecursive(subWidget);
			}
		}
    }

	@Override
	public void run() 
	{
		try {
			refreshRecursive(mTarget);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}
	}

}
