package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFHorizontalRuleView;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget that represents a Form Horizontal Rule display element.
 * <p>
 * This is a leaf Form element, so it doesn't have children or editable subviews.
 */
public class RFHorizontalRuleWidget extends RFWidget {
	/**
	 * @param activity The current Activity.
	 * @param fAssignTagValues True if createView() should be called.
	 * @param widgetName The Widget's name.
	 * @param objectList The Widget's peers.
	 */
	public RFHorizontalRuleWidget(Activity activity, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) {
		super(activity, widgetName, objectList);
		
		// Without fAssignTagValues, mView stays unset here until createView is called.
		if (fAssignTagValues) {
			createView(activity);
		}
	}

	/**
	 * Create the View for this Widget to use.
	 * 
	 * @see RFWidget#mView
	 * 
	 * @param context The Context that the View is running in, through which it can access the current theme,
	 * resources, etc.
	 */
	@Override
	public void createView(Context context) {
		mView = new RFHorizontalRuleView(this, context);
	}
	/**
	 * Handles the "color" tag; other tags with a value are returned.
	 * 
	 * @param tagValues The properties to set.
	 * @param fAddShortcodes indicates if Shortcodes may be contained in the values.
	 * @param fExecute If true, execute the value as an expression. If false, just set the value.
	 * @return the tag values not handled here.
	 */
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, 
			boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		TagValue tagValue;
		List<TagValue> unprocessedTagValues;
		int color;

		unprocessedTagValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);
		
		ArrayList<TagValue> currUnprocessedTagValues = new ArrayList<TagValue>();

		// Handle all properties we have locally.
		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			tagValue = unprocessedTagValues.get(iProp);
			
			// If no value, ignore.
			if (tagValue.mValue == null) {
				continue;
			}
			if (tagValue.mTag.equals("color")) {
				// Drawn as the view background, so the color fills the whole rule.
				color = Utility.getColorHexValue(tagValue.mValue);
				mView.setBackgroundColor(color);
			}
			else {
				// Add this to list to be handled by the caller
				currUnprocessedTagValues.add(tagValue);
			}
		}
		// Null-valued tags are not in this list; they are dropped rather than passed up.
		return (currUnprocessedTagValues);
	}
		
	/**
	 * This method overrides RFWidget's getPreferredSizeForLayoutSize() because we want to set the height to
	 * 1, and then call super with that size.
	 * 
	 * @param layoutSize the size of the rectangle given us by the layout manager
	 * @return The size desired for the View.
	 */
	@Override
	public CGSize getPreferredSizeForLayoutSize(CGSize layoutSize) {
		CGSize bar;
		
		// Only the height is forced, so a 300 x 40 layout size becomes 300 x 1 before super sizes
		// the view.
		bar = new CGSize(layoutSize.width, 1);
		
		return (super.getPreferredSizeForLayoutSize(bar));
	}	

}
