/*
 * Once the base condition passes, copies each value of the action into the session store through
 * RFSessionShortcode and returns true. When the condition fails it returns false and stores
 * nothing.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFSessionShortcode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RFSetAction extends RFAction 
{
	public RFSetAction(String onOperation, String condition) throws RFActionException 
	{
        super(onOperation, condition);
	}

	@Override
	public boolean execute(RFObject callerObject, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception 
	{
		if (super.execute(callerObject, objectList) == true) {
			RFPropertiesImpl propertyValues = getValues();
			Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iterValue = propertyValues.entrySet().iterator();
			while (iterValue.hasNext()) {
				Map.Entry<String, RFPropertiesImpl.Property> entry = iterValue.next();
				String name = entry.getKey();
				RFPropertiesImpl.Property property = entry.getValue();
				
				// Values with a null string are skipped, so any session value of that name is left
				// unchanged by this action.
				if (property.stringval != null) {
					RFSessionShortcode.setSessionValue(callerObject, name, property.stringval, objectList);
				}
			}
			// Returns true even when the action has no values.
			return true;
		} 

		return false;
	}
	
	@Override
	public String getName() {
		return "set";
	}

}
