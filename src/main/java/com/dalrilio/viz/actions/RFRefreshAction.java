/*
 * Refreshes the target named by the action once the base condition holds. A data-provider target
 * is executed and its own result is returned. A widget target is refreshed along with all of its
 * subwidgets and gives true. A missing target gives false, and any other target class throws.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

/* <action type="modify" on="action" target="#id | %tfName%" />
 */

public class RFRefreshAction extends RFAction 
{	
	public RFRefreshAction(String onOperation, String conditional) throws RFActionException 
	{
		super(onOperation, conditional);
	}

	@Override
    public boolean execute(RFObject callerObject, List<RFObject> objectList) throws RFActionException, Exception 
	{	
        if (super.execute(callerObject, objectList) == true) {

        	RFObject target = getTarget(callerObject, callerObject, objectList);
        	
        	if (target != null) {
        		if (target instanceof RFDataProvider) {
        			return target.execute(callerObject, objectList);
        		} else if (target instanceof RFWidget) {
       				refreshRecursive((RFWidget)target, callerObject, objectList);
       				return true;
        		} else {
        			throw new RFActionException("RFRefreshAction cannot be applied to class " + target.getClass());
        		}
        	} 
        } 
        
        return false;
	}
	    
    /**
     * Clears the widget's tag values, reapplies them, executes the widget, then repeats this
     * depth-first for each subwidget, so a parent always runs before its children. An exception
     * from any widget stops the remaining siblings and propagates to the caller.
     */
    protected void refreshRecursive(RFWidget target, RFObject callerObject, List<RFObject> objectList) throws Exception 
    {
		TagValue.clear(target.getTagValues());
		target.setProperties(target.getTagValues(), true, false);
		target.execute(callerObject, objectList);
		
		if (target instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer)target;
			for (RFWidget subWidget : container.getSubwidgets()) {
				refreshRecursive(subWidget, callerObject, objectList);
			}
		}
    }
	
	@Override
	public String getName() {
		// The name is "modify", matching the header comment rather than the class name.
		return "modify";
	}

}
