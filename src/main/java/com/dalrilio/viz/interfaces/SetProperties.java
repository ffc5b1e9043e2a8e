/*
 * Contract for an object set up from tag-value lists, which may come from script or database, that
 * reports its tag values and runs against a parent and an object list.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

public interface SetProperties
{
	public abstract List<TagValue> getTagValues();
	public abstract List<TagValue> setProperties(List<TagValue> aTagValues, boolean isScript, boolean fromDb) throws RFShortcodeException;
	public abstract boolean execute(RFObject aParent, List<RFObject> aObjects) throws RFActionException, RFShortcodeException, Exception;
}
