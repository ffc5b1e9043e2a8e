/*
 * Handles a dialog's dismissal by asking LoadView for the current RFMLView and removing that
 * dialog from its list.
 */
package com.dalrilio.viz.listeners;

import android.content.DialogInterface;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFMLView;

/**
 * Keeps the current view's dialog list in sync with the screen: a dismissed dialog is removed from
 * it. The entry is matched by the dialog object itself (RFMLView.removeDialog), so only an entry
 * whose dialog was set to this object is removed.
 */
public class OnDialogDismissListener implements DialogInterface.OnDismissListener
{
	public void onDismiss(DialogInterface dialog)
	{
		// The view is looked up when the dialog closes, not when the dialog was shown.
		RFMLView rfmlView = LoadView.getCurrentView();
		// There is no current view once the view stack is empty.
		if (rfmlView != null)
			rfmlView.removeDialog(dialog);
	}
}
