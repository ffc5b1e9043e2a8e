/*
 * Toggles a checkbox when the finger lifts and runs its actions. The new state is set first, then
 * any "touch" actions from the widget's hierarchy run, then "did-select" or "did-unselect" actions
 * run depending on the state read afterwards. Nothing happens during navigation or while the
 * widget's action wait count is nonzero.
 */
package com.dalrilio.viz.listeners;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.views.RFCheckbox;
import com.dalrilio.viz.widgets.RFCheckboxWidget;

import java.util.List;

public class CheckboxOnTouchListener implements View.OnTouchListener
{
	protected final String TAG = "CheckboxOnTouchListener";
	protected List<RFObject> mObjectList;
		
	public CheckboxOnTouchListener(List<RFObject> aObjectList)
	{
		mObjectList = aObjectList;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{				
		// The view must implement RFWidgetHolder and hold an RFCheckboxWidget whose view is an
		// RFCheckbox, otherwise the casts throw ClassCastException.
		RFCheckboxWidget rfCheckboxWidget = (RFCheckboxWidget) ((RFWidgetHolder)v).getWidget();
		RFCheckbox rfCheckbox = (RFCheckbox) rfCheckboxWidget.getView();
		Log.d(TAG, "Checkbox onTouch id = " + rfCheckbox.getId() + " action = " + event.getAction());			

		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (!RFNavigateAction.inNavigation() && rfCheckboxWidget.getActionWaitCount() == 0)
			{
				// Toggled before any action runs, so the actions see the new state.
				rfCheckbox.setChecked(!rfCheckbox.isChecked());
	
				List<RFAction> actions = rfCheckboxWidget.getActionsInHierarchy("touch");
				if (actions != null && !actions.isEmpty())
				{
					rfCheckboxWidget.executeActions(actions, mObjectList);
				}
				
				// Read after the touch actions, so if they change the state, the event that fires
				// follows the state they left.
				if (rfCheckbox.isChecked())
				{
					rfCheckboxWidget.executeMatchingActions("did-select", mObjectList);
				}
				else 
				{
					rfCheckboxWidget.executeMatchingActions("did-unselect", mObjectList);
				}
			}
		}

		// Down and every other event is consumed too, so only the release toggles.
		return true;
	}
}
