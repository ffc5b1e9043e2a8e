/*
 * Wraps an RFButton view as a text widget whose form value is the button's label. The
 * four-argument constructor sets a white default color, creates the view when asked and pads the
 * layout 10 horizontally and 5 vertically. Background color and alpha changes are applied to the
 * button's own drawable and text color.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.views.RFButton;

import java.util.ArrayList;
import java.util.List;

public class RFButtonWidget extends RFTextWidget {
	public RFButtonWidget(Activity activity, String widgetName, List<RFObject> objectList) {
		super(activity, widgetName, objectList);
	}

	protected final int HORIZONTAL_PADDING = 10;
	protected final int VERTICAL_PADDING = 5;
	
	/**
	 * A createView call here runs any subclass override, and the padding below is written after
	 * it, so it replaces any padding that override set.
	 */
	public RFButtonWidget(Activity activity, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) {
		super(activity, widgetName, objectList);
		
		mColor = 0xFFFFFFFF; // white
		if (fAssignTagValues) {
			createView(activity);
		}
		
		layoutInfo.leftPadding = HORIZONTAL_PADDING;
		layoutInfo.topPadding = VERTICAL_PADDING;
		layoutInfo.rightPadding = HORIZONTAL_PADDING;
		layoutInfo.bottomPadding = VERTICAL_PADDING;
	}
	
	@Override
	public void createView(Context context) {
		mView = new RFButton(this, context);
	}
	@Override
	public String getFormValue() {
		return (((RFButton)mView).getText().toString());
	}
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, 
			boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		List<TagValue> unprocessedTagValues;
		
		// The parent chain consumes its tags first; this loop sets nothing on the view and only
		// filters what is left.
		unprocessedTagValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);
		
		Button button = (Button) mView;
		ArrayList<TagValue> currUnprocessedTagValues = new ArrayList<TagValue>();

		// Handle all properties we have locally.
		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			TagValue tagValue = unprocessedTagValues.get(iProp);

			// If no value, ignore.
			if (tagValue.mValue == null) {
				continue;
			}

			// Style is dropped here and not passed on.
			if (tagValue.mTag.equals("style")) {
				continue;
			}
			else {
				// Add this to list to be handled by the caller
				currUnprocessedTagValues.add(tagValue);
			}
		}

		return (currUnprocessedTagValues);
	}
	
	@Override
	public void applyBackgroundColor(int argb) {
		Drawable background;
		
		background = ((RFButton)mView).getBackground();
		// MULTIPLY scales each channel of the existing drawable, so 0xFFFFFFFF leaves it unchanged
		// and 0xFFFF0000 keeps only its red.
		background.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.MULTIPLY));
	}
	
	/**
	 * Apply alpha on the parameter.
	 * 
	 * @param alpha The new alpha value for the view between 0.0 and 1.0
	 * @return The alpha applied, between 0 and 255
	 */
	@Override
	public int applyAlphaToView(float alpha) {
		RFWidget.applyAlphaToView(this.getView(), alpha);
		
		RFButton v = (RFButton)this.getView();
		
		// Truncates: 0.5 gives 127 and 1.0 gives 255.
		int a = (int)(alpha * 255.0f);
		int c = v.getCurrentTextColor();
		
		// Only the alpha byte changes, e.g. opaque black 0xFF000000 at alpha 0.5 becomes
		// 0x7F000000.
		c &= 0x00FFFFFF;
		c |= (a << 24); 
		v.setTextColor(c);
		
		return (a);
	}
	

}
