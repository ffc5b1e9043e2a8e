/*
 * Reads typed settings from a widget's tag values by name and falls back to a caller-supplied
 * default when the tag is absent. getSizeSetting also resolves the shared margin and padding tags
 * and percentages of a given size.
 */
package com.dalrilio.viz.widgets;

import android.util.Log;

import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

public class RFSettings {

	protected final String TAG = "RFSettings";
	
	public RFWidget mWidget;
	
	public RFSettings(RFWidget widget) {
		mWidget = widget;
	}

	/**
	 * A tag that is present but holds non-numeric text makes parseFloat throw instead of returning
	 * the default.
	 */
	public float getFloatSetting(String name, float defaultValue) {
		TagValue tag = TagValue.find(name, mWidget.getTagValues());
		if (tag != null)
			return Float.parseFloat(tag.mValue);
		else
			return defaultValue;
	}

	public float getFloatSetting(String name, double defaultValue) {
		TagValue tag = TagValue.find(name, mWidget.getTagValues());
		if (tag == null)
			return (float)defaultValue;
		else
			return Float.parseFloat(tag.mValue);
	}

	public boolean getBoolSetting(String name, boolean defaultValue) {
		TagValue tag = TagValue.find(name, mWidget.getTagValues());		
		if (tag != null)
			return Utility.getBoolean(tag.mValue);
		else 
			return defaultValue;
	}

	public boolean getBoolSetting(String name, String defaultValue) {
		TagValue tag = TagValue.find(name, mWidget.getTagValues());		
		if (tag == null)
			return Utility.getBoolean(defaultValue);
		else 
			return Utility.getBoolean(tag.mValue);
	}

	public String getStringSetting(String name, String defaultValue) {
		TagValue tag = TagValue.find(name, mWidget.getTagValues());		
		if (tag != null)
			return tag.mValue;
		else 
			return defaultValue;
	}


	public boolean isPaddingTag(String tag) {
		return (tag.equals("left-padding") || tag.equals("right-padding") || tag.equals("top-padding") || tag.equals("bottom-padding"));
	}

	public boolean isMarginTag(String tag) {
		return (tag.equals("left-margin") || tag.equals("right-margin") || tag.equals("top-margin") || tag.equals("bottom-margin"));
	}

	
	/**
	 * Lookup order: the exact tag, then the shared margin or padding tag for the four side names,
	 * else the default. A percentage is taken of sizeValue, so 50% of 200 gives 100; a number that
	 * fails to parse is logged and gives 0, not the default.
	 */
	public float getSizeSetting(String name, float sizeValue, float defaultValue) { 
		TagValue tag = TagValue.find(name, mWidget.getTagValues());

		if (tag == null) {
			if (isMarginTag(name)) {
				tag = TagValue.find("margin", mWidget.getTagValues());
				if (tag == null)
					return defaultValue;
			}
			if (isPaddingTag(name)) {
				tag = TagValue.find("padding", mWidget.getTagValues());
				if (tag == null)
					return defaultValue;
			}
		}
		
		// A tag that is found but has a null value also yields the default.
		if (tag != null && tag.mValue != null) {
			boolean fPercentage = StringUtil.isPercentage(tag.mValue);
			if (fPercentage) {
				int percentage = Utility.getPercentageValue(tag.mValue);
				return (percentage * sizeValue / 100.0f);
			} else {				
				try {
					return Float.parseFloat(tag.mValue);
				} catch (NumberFormatException nfex) {
					Log.e(TAG, "exception attempting to parse " + tag.mValue);
					Utility.LogException(TAG, nfex);
					return 0;
				}
			}
		}		
		return defaultValue;
	}
	public float getSizeSetting(String name, double sizeValue, double defaultValue) {
		return getSizeSetting(name, (float)sizeValue, (float)defaultValue);
	}
	
	public boolean settingExists(String name) {
		// Goes through the widget's findSetting rather than the TagValue.find lookup that the
		// getters use.
		TagValue tag = mWidget.findSetting(name);
		return (tag != null);
	}

	
}
