package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget for sending an email. It cannot be seen on screen, but upon execute() it will launch an
 * Email app in which the user can send custom content.
 * <p>
 * The Email Form takes optional "to", "subject", "message-text" and "message-html" tags.
 * "message-text" is used as the body of the Email; "message-html" is stored but not sent.
 */
public class RFEmailWidget extends RFWidget {
	public RFEmailWidget(Activity activity, boolean fAssignTagValues, String name, List<RFObject> objectList) throws RFShortcodeException {
		super(activity, fAssignTagValues, name, objectList);
	}

	protected String mMessageHtml;
	protected String mMessageText;
	protected String mSubject;
	protected String mTo;
	
	// No view, since we use an E-mail intent to handle it. 
	@Override
	public void createView(Context context) {
	}
	
	public void launchEmail() {
		Activity activity;
		android.content.Intent emailIntent;
		
		// As an Intent, can only be launched from an activity. So we need an
		//	activity to use. 
		activity = this.getUpdateParent().getActivity();
		
		// Start an Android Activity which will send an e-mail
		emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);

		emailIntent.setType("text/plain");

		if (mMessageText != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessageText);
			emailIntent.setType("text/plain");
		}

		if (mSubject != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
		}
		
		if (mTo != null) {
			// EXTRA_EMAIL takes an array; only the single "to" string is sent.
			String[] to = {mTo};
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
			// This later setType wins, so whenever a recipient is set the intent is typed
			// text/html.
			emailIntent.setType("text/html");
		}
		
		LoadView loadView;
		
		loadView = ((RFActivityInterface)activity).getLoadView();

		// loadView can now forward us incoming intent results.
		loadView.setActivityResultProcessingWidget(this);
		
		// Request code 0 is not checked when the result arrives.
		activity.startActivityForResult(emailIntent, 0);
	}

	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		TagValue tagValue;
		List<TagValue> unprocessedTagValues;
		
		unprocessedTagValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);
		
		// Only handle the email fields here; return the others
		ArrayList<TagValue> currUnprocessedTagValues = new ArrayList<TagValue>();

		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			tagValue = unprocessedTagValues.get(iProp);

			// There is no null check here, so a null value clears the stored field.
			if (tagValue.mTag.equals("message-html")) {
				mMessageHtml = tagValue.mValue;
			}
			else if (tagValue.mTag.equals("message-text")) {
				mMessageText = tagValue.mValue;
			}
			else if (tagValue.mTag.equals("subject")) {
				mSubject = tagValue.mValue;
			}
			else if (tagValue.mTag.equals("to")) {
				mTo = tagValue.mValue;
			}
			else {
				// Add this to list to be handled by the caller
				currUnprocessedTagValues.add(tagValue);
			}
		}
		return (currUnprocessedTagValues);
	}

	/**
	 * Will get called by LoadView when an activity result comes in from an intent invoked from
	 * this component.
	 */
	@Override 
	public void handleActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// resultCode and data are not read, so every result triggers "send-success".
		executeMatchingActions("send-success", mObjectList);
	}
	
	@Override
	public boolean autoExecute(List<TagValue> tagValues) {
		// Together with executeOnLoad, this makes the email app open as soon as the widget loads.
		return(true);
	}
	@Override
	public boolean executeOnLoad() {
		return(true);
	}
	
	@Override
	public boolean execute(RFObject callerObject, List<RFObject> objectList) throws Exception {
		
		launchEmail();
		
		return (true);
	}
	
}
