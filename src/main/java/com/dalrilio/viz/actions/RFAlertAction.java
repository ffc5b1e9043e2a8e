/*
 * Shows a cancelable alert dialog with an optional title, an optional message and an OK button
 * that dismisses it, once the inherited condition check and property evaluation pass. The base
 * execute clears and refills the properties read here, so it must run before any property lookup.
 */
package com.dalrilio.viz.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

@SuppressWarnings("ALL")
public class RFAlertAction extends RFAction {
    public RFAlertAction(String onOperation, String conditional) throws RFActionException {
        super(onOperation, conditional);
    }

    /**
     * Returns false when the condition fails, otherwise true. The dialog shows unless enabled is set
     * to something other than exactly "YES". The match is case-sensitive, so "yes" suppresses it.
     */
    public boolean execute(RFObject rfObject, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception {
        // Returning false here skips the dialog, so callers see the action as not fired.
        if (!super.execute(rfObject, objectList))
            return false;

        if ((getProperties().getStringProperty("enabled", "YES")).equals("YES")) {

            // build a basic text alert

            AlertDialog.Builder builder;

            // Uses the activity of the object the action runs on as the dialog's context.
            builder = new AlertDialog.Builder(rfObject.getActivity());

            // Lets the back key close the dialog without pressing OK.
            builder.setCancelable(true);

            String title = getProperties().getStringProperty("title", null);
            if (title != null)
                builder.setTitle(title);

            String message = getProperties().getStringProperty("message", null);
            if (message != null)
                builder.setMessage(message);

            builder.setPositiveButton("OK", new CloseAlertListener());

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
        return true;
    }

    public String getName() {
        return "alert";
    }

    /**
     * Closes the dialog on OK and ignores which button index was passed.
     */
    public class CloseAlertListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
