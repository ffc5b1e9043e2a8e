/*
 * Runs the "function" action on the resolved target object. If "function-name" is set, that
 * function is applied to the target with this action's values. Otherwise the target's own execute
 * is run. An unresolved target makes the action return false.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

public class RFFunctionAction extends RFAction
{

   protected RFObject mTarget;
   protected List<RFObject> mObjectList;

   public RFFunctionAction(String onOperation, String condition) throws RFActionException
   {
      super(onOperation, condition);
   }

   @Override
   public boolean execute(RFObject rfObject, List<RFObject> objectList) throws RFActionException, RFShortcodeException,
         Exception
   {
      if (!super.execute(rfObject, objectList))
         return false;

      RFObject target = getTarget(rfObject, rfObject, objectList);

      if (target == null)
         return false;

      // The name is looked up against the source object and object list, so it may come from a
      // shortcode evaluated at run time.
      String functionName = getProperties().getStringProperty("function-name", rfObject, objectList, null);

      // The action's result is whatever the target returns, so a function or execute that reports
      // false makes the action report false too.
      if (functionName != null)
         return target.applyFunction(functionName, getValues(), objectList);
      else
         return target.execute(rfObject, objectList);
   }

   @Override
   public String getName()
   {
      return "function";
   }
}
