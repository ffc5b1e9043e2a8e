/*
 * Gives a button pressed feedback and runs its actions on release. On down it darkens the
 * background and redraws; on up it reapplies the background color, redraws, and runs any "touch"
 * actions found in the widget's hierarchy with the shared object list. Both steps are skipped
 * while navigation is in progress or while the widget's action wait count is nonzero.
 */
package com.dalrilio.viz.listeners;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFButtonWidget;

import java.util.List;

public class ButtonOnTouchListener implements View.OnTouchListener
{
	protected final String TAG = "ButtonTouchListener";
	/**
	 * Held by reference and handed to every action run, so later taps see changes the owner makes
	 * to the list.
	 */
	protected List<RFObject> mObjectList;
		
	public ButtonOnTouchListener(List<RFObject> aObjectList)
	{
		mObjectList = aObjectList;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// The view must implement RFWidgetHolder and hold an RFButtonWidget, otherwise the casts
		// throw ClassCastException.
		RFButtonWidget rfButton = (RFButtonWidget) ((RFWidgetHolder)v).getWidget();			
		Log.d(TAG, "Button onTouch id = " + rfButton.getId() + " action = " + event.getAction());			

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (!RFNavigateAction.inNavigation() && rfButton.getActionWaitCount() == 0)
			{
				// set bg color to darker variation of normal bg color
				int bgc = rfButton.getBackgroundColor();
				bgc = Utility.darken(bgc);
				rfButton.applyBackgroundColor(bgc);
				v.invalidate();								
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (!RFNavigateAction.inNavigation() && rfButton.getActionWaitCount() == 0)
			{
				// return to normal bg color
				int bgc = rfButton.getBackgroundColor();								
				// The color is read again rather than reversing the darkening, so the button shows
				// whatever getBackgroundColor reports at release.
				rfButton.applyBackgroundColor(bgc);
				v.invalidate();			
				
				// Actions run only on release, after the color has been reset and the redraw
				// requested.
				List<RFAction> actions = rfButton.getActionsInHierarchy("touch");
				if (actions != null && !actions.isEmpty())
				{					
					rfButton.executeActions(actions, mObjectList);
				}
			}
		}

		// Every event is consumed, including moves and cancels, which change nothing here.
		return true;
	}
}
