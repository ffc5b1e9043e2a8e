/*
 * Runs the "load_datasource" action. It resolves the target, which must be a data provider or an
 * exception is thrown, clears the target's tag values and sets its properties from them again. The
 * target is executed to load its data only once every one of those values has been evaluated.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

public class RFLoadDatasourceAction extends RFAction
{

   public RFLoadDatasourceAction(String onOperation, String condition) throws RFActionException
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

      mValues.toTagValues();
      
      if (!(target instanceof RFDataProvider))
      {
         throw new RFActionException(
               "RFLoadDatasourceAction cannot be applied to class "
                     + String.valueOf(target.getClass()));
      }

      List<TagValue> tagValueList = target.getTagValues();
      
      // The values are cleared first so that the setProperties call below evaluates them afresh
      // instead of reusing results from a previous load.
      TagValue.clear(tagValueList);
      
      target.setProperties(tagValueList, true, true);
      
      // Returning true here counts as success even though nothing was loaded: the action ran, but
      // the provider's inputs are not ready yet.
      if (!TagValue.allEvaluated(tagValueList))
      {
         // properties not yet evaluated, nothing to load now
         return true;
      }
      
      return target.execute(rfObject, objectList);
   }

   @Override
   public String getName()
   {
      return "load_datasource";
   }

}
