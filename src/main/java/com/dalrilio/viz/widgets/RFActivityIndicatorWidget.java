/*
 * Wraps an RFActivityIndicatorView and handles the indicator's own properties, hiding the
 * indicator after a given number of seconds. A "duration" property schedules a task on one Timer
 * shared by every instance and created on first use. The task hops to the UI thread before setting
 * the view to GONE, because Android views may only be changed there. Properties this widget does
 * not handle are returned to the caller.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.views.RFActivityIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RFActivityIndicatorWidget extends RFWidget {
    /**
     * Shared by all indicators, so their hide tasks queue on the timer's single background thread.
     */
    static protected Timer sTimer = null;

    public RFActivityIndicatorWidget(Activity activity, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) {
        super(activity, widgetName, objectList);
        if (fAssignTagValues) {
            createView(activity);
        }
    }

    public void createView(Context context) {
        mView = new RFActivityIndicatorView(this, context);
    }

    private class TerminateActivityIndicatorTimerTask extends TimerTask {
        protected RFWidget mTarget;

        public TerminateActivityIndicatorTimerTask(RFWidget target) {
            mTarget = target;
        }

        public void run() {
            mTarget.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mTarget.getView().setVisibility(View.GONE);
                }
            });
        }
    }

    public List<TagValue> setPropertiesInternal(List<TagValue> rfTagValueList, boolean fAddShortcodes, boolean fExecute)
            throws RFShortcodeException{
        // The loop below examines the list returned by the base class, skipping entries whose
        // value is null.
        List<TagValue> tagValueList = super.setPropertiesInternal(rfTagValueList, fAddShortcodes, fExecute);
        RFActivityIndicatorView mView = (RFActivityIndicatorView) this.mView;
        List<TagValue> ignoredTagValues = new ArrayList<TagValue> ();
        for (int iProp = 0; iProp< tagValueList.size(); iProp++) {
            TagValue tagValue = tagValueList.get(iProp);
            if (tagValue.mValue== null) {
                continue;
            }
            else if (tagValue.mTag.equals ("animating")) {
                // accepted but not acted upon
            }
            else if (tagValue.mTag.equals ("duration"))
            {
                // A non-numeric value makes parseInt throw NumberFormatException out of this
                // method; e.g. "3" hides the view after 3000 ms.
                int duration = Integer.parseInt (tagValue.mValue);
                // hide the indicator once the duration (in seconds) has elapsed
                RFActivityIndicatorWidget.TerminateActivityIndicatorTimerTask task = new RFActivityIndicatorWidget.TerminateActivityIndicatorTimerTask (this);
                if (RFActivityIndicatorWidget.sTimer == null) {
                    RFActivityIndicatorWidget.sTimer = new Timer  ();
                }
                RFActivityIndicatorWidget.sTimer.schedule (task, duration * 1000);
            }
            else {
                ignoredTagValues.add(tagValue);
            }
        }
        return ignoredTagValues;
    }

}
