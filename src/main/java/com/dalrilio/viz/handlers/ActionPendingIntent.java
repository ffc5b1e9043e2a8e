/*
 * Fires a named event through a one-shot PendingIntent and, when the send completes, runs the
 * matching actions on the object whose id travelled in the intent. launchActivity writes the event
 * name and the id as extras, then sends the intent with a new instance of this class as the
 * completion callback. onSendFinished reads those extras back and searches the action object's
 * object list.
 */
package com.dalrilio.viz.handlers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;

public class ActionPendingIntent implements PendingIntent.OnFinished {
  protected RFObject mActionObject;
  
  public
  ActionPendingIntent (RFObject actionObject) {
    mActionObject = actionObject;
  }
  
  public static void
  launchActivity (Activity activity, Intent eventIntent, RFObject actionObject, String eventName)
    throws PendingIntent.CanceledException {
    eventIntent.putExtra("event-name", eventName);
    eventIntent.putExtra("id", actionObject.getId());
    PendingIntent pendingIntent = 
      PendingIntent.getActivity(activity.getApplicationContext(), RFConstants.FIRE_EVENT, eventIntent, PendingIntent.FLAG_ONE_SHOT);
    pendingIntent.send(activity.getApplicationContext(), RFConstants.FIRE_EVENT, eventIntent, new ActionPendingIntent(actionObject), null);
  }
  
  @Override
  public void
  onSendFinished (PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
    String id = intent.getStringExtra("id");
    String eventName = intent.getStringExtra("event-name");
    // An intent that lacks either extra is ignored, as is an id that is not found in the list.
    if (id != null && eventName != null) {
      RFObject eventObject = RFObject.findObjectById(mActionObject.getObjectList(), id);
      if (eventObject != null) {
        eventObject.executeMatchingActions(eventName, mActionObject.getObjectList());
      }
    }
  }
}
