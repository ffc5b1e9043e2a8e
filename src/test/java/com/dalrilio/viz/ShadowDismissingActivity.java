/*
 * Makes removeDialog dismiss a managed dialog that is showing before forgetting it. The dialog is
 * looked up by id before super.removeDialog, because after that call the id no longer maps to it.
 */
package com.dalrilio.viz;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Dialog;

/**
 * The host's Activity (registered in robolectric.properties). Android's Activity.removeDialog
 * dismisses the managed dialog if it shows and then forgets it; Robolectric's only forgets it, so
 * a loading dialog would stay on the screen. This one does both, as a device does.
 */
@Implements(Activity.class)
public class ShadowDismissingActivity extends ShadowActivity {

	@Implementation
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null)
			dialog.dismiss();
		super.removeDialog(id);
	}
}
