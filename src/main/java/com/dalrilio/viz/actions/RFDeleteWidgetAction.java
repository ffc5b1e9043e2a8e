/*
 * Runs the "delete_widget" action. It resolves the required "widget-id" either to the source's
 * enclosing user widget or to a widget found by id in the object list. The widget is then detached
 * from its layout-widget parent and removed, with its descendants, from the object list. Finally
 * the parent is queued for refresh.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

public class RFDeleteWidgetAction extends RFAction
{
   public RFDeleteWidgetAction(String onOperation, String condition) throws RFActionException
   {
      super(onOperation, condition);
   }

   @Override
   public boolean execute(RFObject rfSourceObject, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception
   {
      if (!super.execute(rfSourceObject, objectList))
         return false;

      // "widget-id" is required. The special id "user-widget" names the source object's enclosing
      // user widget, which must exist.
      String widgetID = this.getProperties().getStringProperty("widget-id", null);

      RFWidget target = null;
      if (widgetID != null)
      {
         // "user-widget" is matched before any id lookup, so no widget id of that exact value can
         // be targeted by name.
         if (widgetID.equals("user-widget"))
         {
            target = rfSourceObject.findParentUserWidget();
            if (target == null)
            {
               throw new RFActionException("RFFunctionAction failed trying to find widget ID " + widgetID + " from "
                     + rfSourceObject.getId());
            }
         }
         else
         {
            // The class filter limits the lookup to widgets; a miss yields null, which throws just
            // below.
            target = (RFWidget) RFObject.findObjectById(objectList, widgetID, RFWidget.class);
         }

         if (target == null)
         {
            throw new RFActionException("RFFunctionAction failed trying to find widget ID " + widgetID);
         }
      }

      // By this point target is null only when "widget-id" was absent, since every lookup failure
      // has already thrown.
      if (target == null)
      {
         throw new RFActionException("delete_widget: widget-id not specified");
      }
   	   
      RFWidget parent = target.getUpdateParent();
      
      // A null parent also fails instanceof, so a detached or root-level target throws here rather
      // than causing a NullPointerException.
      if (!(parent instanceof RFLayoutWidget))
         throw new RFActionException("Parent of " + widgetID + " is not a layout widget or null");

      ((RFLayoutWidget)parent).removeSubview(target);
      // a widget created again under this id must be found, not the deleted one
      target.removeFromObjectListRecursively(objectList);
      // The parent is queued for refresh rather than laid out immediately here.
      parent.addToRefreshList();

      return true;
   }


   @Override
   public String getName()
   {
      return "delete_widget";
   }


}
