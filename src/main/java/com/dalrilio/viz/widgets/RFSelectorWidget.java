/*
 * Backs a spinner-style RFSelector with item text and value arrays parsed from quoted-string tags,
 * plus font and color settings. setPropertiesInternal fills the arrays and moves the selection,
 * and getPropertiesInternal writes the current state back into tags. getFormValue reports the
 * selected item's text. execute binds an RFSpinnerAdapter once a data provider with the row data
 * id exists, and on later calls only refreshes it.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.adapters.RFSpinnerAdapter;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFSelector;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

public class RFSelectorWidget extends RFListDataWidget {
	protected static final String TAG = "RFSelectorWidget";
		
	/**
	 * Index i of mItemText and of mItemValue are both read at the spinner's selected position, so
	 * the two arrays describe rows in the same order.
	 */
	protected String[] mItemText = null;
	protected String[] mItemValue = null;
	
	protected String mFont = null;
	/**
	 * Opaque black by default, in ARGB form.
	 */
	protected int mColor = 0xFF000000;
	
	protected NodeList mNodeListText = null;
	protected NodeList mNodeListValue = null;
	protected RFSpinnerAdapter mAdapter = null;
	
	public RFSelectorWidget(Activity a, boolean fAssignTagValues, String widgetName, 
			List<RFObject> objectList) {
		super(a, widgetName, objectList);
		if (fAssignTagValues)
			this.createView(a);
		mNotifyParentOfLayoutChanges = false;
	}
	
	@Override
	public void createView(Context context) {
		mView = new RFSelector(this, context);
	}
		
	public NodeList getNodeListText() {
		return mNodeListText;
	}
		
	public NodeList getNodeListValue() {
		return mNodeListValue;
	}
	
	public String[] getItemText() {
		return mItemText;
	}
	
	public String[] getItemValue() {
		return mItemValue;
	}
	
	public String getFont() {
		return mFont;
	}
	
	public int getColor() {
		return mColor;
	}
	
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		// Tags the parent does not consume are handled here; null-valued tags are dropped and
		// unknown ones are returned.
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);
		
		RFSelector v = (RFSelector)mView;
		tagValues = new ArrayList<TagValue>();
		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			TagValue tagValue = unprocessedTagValues.get(iProp);
			if (tagValue.mValue != null) {
				if (tagValue.mTag.equals("row-index")) {
					int rowIndex = Integer.parseInt(tagValue.mValue);
					v.setSelection(rowIndex);
				}
				else if (tagValue.mTag.equals("item-text")) {
					mItemText = StringUtil.quotedStringToArray(tagValue.mValue, '\\', '"');
				} else if (tagValue.mTag.equals("item-value")) {
					mItemValue = StringUtil.quotedStringToArray(tagValue.mValue, '\\', '"');
				} else if (tagValue.mTag.equals("selected-item-index")) {
					// Same effect as row-index: the integer is used directly as the spinner
					// position, and non-numeric text throws NumberFormatException.
					int index = Integer.parseInt(tagValue.mValue);
					v.setSelection(index);
				} else if (tagValue.mTag.equals("selected-item-text")) {
					// find index of item
					if (mItemText != null) {
					// Matching uses the array set so far, so item-text must come earlier in the
					// same list or in a previous call; with no match the selection stays as it
					// was.
					for (int i = 0; i < mItemText.length; i++) {
						if (mItemText[i].equals(tagValue.mValue)) {
							v.setSelection(i);
							break;
						}
					}
					}
				} else if (tagValue.mTag.equals("selected-item-value")) {
					// find index of item
					if (mItemValue != null) {
					// Same rule as for text: item-value must already be set, and no match leaves
					// the selection unchanged.
					for (int i = 0; i < mItemValue.length; i++) {
						if (mItemValue[i].equals(tagValue.mValue)) {
							v.setSelection(i);
							break;
						}
					}
					}
				} else if (tagValue.mTag.equals("font")) {
					mFont = tagValue.mValue;
				} else if (tagValue.mTag.equals("color")) {
					// The hex string is converted by Utility; getPropertiesInternal writes it back
					// with a leading #.
					mColor = Utility.getColorHexValue(tagValue.mValue);
				} else
					tagValues.add(tagValue);				
			}
		}
		return tagValues;
	}
	
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValues) {
		
		// Known tags have their values filled in place and are then left out of the returned list,
		// so only tags that neither this class nor its parents handled come back.
		List<TagValue> unprocessedTagValues = super.getPropertiesInternal(tagValues);
		RFSelector v = (RFSelector)mView;
		tagValues = new ArrayList<TagValue>();
		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			TagValue tagValue = unprocessedTagValues.get(iProp);
			if (tagValue.mTag.equals("row-index")) {
				int selectedIndex = v.getSelectedItemPosition();
				tagValue.mValue = Integer.toString(selectedIndex);
			}
			else if (tagValue.mTag.equals("item-text")) {
				tagValue.mValue = StringUtil.arrayToQuotedString(mItemText, StringUtil.ESCAPE_CHARS, '\\', '"');
			} else if (tagValue.mTag.equals("item-value")) {
				tagValue.mValue = StringUtil.arrayToQuotedString(mItemValue, StringUtil.ESCAPE_CHARS, '\\', '"');
			} else if (tagValue.mTag.equals("selected-item-index")) {
				tagValue.mValue = Integer.toString(v.getSelectedItemPosition());
			} else if (tagValue.mTag.equals("selected-item-text")) {
				// find index of item
				int index;
				// The assignment inside the condition reads the position; an out-of-range one,
				// such as -1 when nothing is selected, leaves the tag's value unchanged.
				if (mItemText != null && (index = v.getSelectedItemPosition()) >= 0 && index < mItemText.length) {
					tagValue.mValue = mItemText[index];
				}
			} else if (tagValue.mTag.equals("selected-item-value")) {
				// find index of item
				int index;
				if (mItemValue != null && (index = v.getSelectedItemPosition()) >= 0 && index < mItemValue.length) {				
					tagValue.mValue = mItemValue[index];
				}
			} else if (tagValue.mTag.equals("font")) {
				tagValue.mValue = mFont;
			} else if (tagValue.mTag.equals("color")) {
				tagValue.mValue = "#" + Utility.toColorHexValue(mColor);
			} else
				tagValues.add(tagValue);				
		}
		
		return tagValues;
	}
	
	public int getCount(List<RFObject> objectList) {				
		// The count comes from the text array alone; the object list is not consulted.
		if (mItemText != null)
			return mItemText.length;
		return 0;
	}
	
	/**
	 * The form value is the selected row's text, not its entry in mItemValue; it is null when no
	 * text is set or the position is out of range.
	 */
	public String getFormValue() {
		String value = null;
		if (mItemText != null) {
			int index = ((RFSelector)mView).getSelectedItemPosition();
			if (index >= 0 && index < mItemText.length)
				value = mItemText[index];
		}
		return value;
	}
	
	public int getCount() {
		return (mAdapter != null) ? mAdapter.getCount() : 0;
	}
	
	/**
	 * The rows of the Spinner are the adapter's, not child widgets.
	 */
	@Override
	public RFWidget[] getSubwidgets() {
		return new RFWidget[0];
	}
	
	public void notifyDataSetChanged() {
		execute(this, mObjectList);
	}
	
	public boolean execute(RFObject callerObject, List<RFObject> objectList) {
		RFSelector selector = (RFSelector)mView;
		
		if (mAdapter == null) {
			// The provider is only checked for existence; the adapter is built from this widget
			// alone.
			RFDataProvider provider = (RFDataProvider)RFObject.findObjectById(objectList, this.getRowDataId(), RFDataProvider.class);
			if (provider == null) {
				Log.e(TAG, "repeater provider not found with id " + this.getRowDataId());
			}
			else {
				mAdapter = new RFSpinnerAdapter(this);
				selector.setAdapter(mAdapter);
			}
		}
		else {			
			mAdapter.notifyDataSetChanged();
		}
		
		int selectedIndex = selector.getSelectedItemPosition();
		// Re-applies the current position so the spinner shows it after the bind or refresh.
		selector.setSelection(selectedIndex, true);
		return true;
	}
}
