/*
 * Runs the "touch" actions found in a widget's hierarchy when the finger lifts, for enabled,
 * visible views whose widget does not handle events itself. Before running them it marks the
 * touched row as selected in any enclosing list-data widget, and it claims only DOWN and UP
 * events.
 */
package com.dalrilio.viz.listeners;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

public class WidgetOnTouchListener implements View.OnTouchListener {

	protected final String    TAG         = "WidgetOnTouchListener";
	
	protected List<RFObject>  mObjectList;
	
	public WidgetOnTouchListener( List<RFObject> rfObjectList ) {
		mObjectList = rfObjectList;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean fReturn = false;
		
		// Any view given this listener must implement RFWidgetHolder, or this cast throws.
		RFWidget widget = ((RFWidgetHolder)v).getWidget();
		
		if(event.getAction() == MotionEvent.ACTION_DOWN && Config.getTouchDebugging()){
			Toast.makeText(widget.getActivity(), widget.toString(), Toast.LENGTH_LONG).show();
		}
		
		if( !widget.handlesEvents() && ( v.isEnabled() && v.getVisibility() == View.VISIBLE ) && widget.hasActionsInHierarchy( "touch" ) ) {
			// SEE if it doesn't handle events itself
			Log.d(TAG, "Widget onTouch id = " + widget.getId() + " action = " + event.getAction());
			fReturn = false;
			if( event.getAction() == MotionEvent.ACTION_UP ) {
				// Taps are dropped while a navigation is in progress or while this widget still
				// has actions pending.
				if(!RFNavigateAction.inNavigation() && widget.getActionWaitCount() == 0) {
					RFListDataWidget listData = RFListDataWidget.getParentListData(widget);
					if(listData != null) {
						int dataIndex = RFListDataWidget.getListDataIndex(widget);
						listData.setSelectedItem(dataIndex);
					}
					
                    List<RFAction> actionList = widget.getActionsInHierarchy("touch");

                    if ( actionList != null && !actionList.isEmpty()) {
						Log.d(TAG, "executing actions for " + widget.getId() + " actions = " + actionList);
						// The actions may belong to an ancestor, so they are executed by the
						// widget in the hierarchy that holds them.
						widget = widget.getWidgetInHierarchyWithActions( "touch" );
						widget.executeActions( actionList, mObjectList);
					}
				}
			}

			// Returning true on DOWN makes Android keep sending this gesture's events, so the UP
			// arrives.
			fReturn = ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_DOWN));
		} else {
			// SEE if it handles events itself
			fReturn = false;
		}
		
		return fReturn;
	}

}
