/*
 * Supplies spinner rows from a selector widget's item texts, one row per string, or no rows when
 * that array is null. Each row is a padded LinearLayout whose first child is the RFTextView of an
 * RFTextWidget. getView passes the item text, and the selector's font if one is set, to that
 * widget as tag values. New rows also take the selector's text colour, while reused rows only
 * receive the new tag values through setProperties.
 */
package com.dalrilio.viz.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.views.RFTextView;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFTextWidget;

import java.util.ArrayList;
import java.util.List;

public class RFSpinnerAdapter extends BaseAdapter {

	protected static String TAG = "RFSpinnerAdapter";

	protected RFSelectorWidget mSelectorWidget;
	
	/**
	 * Padding on each side of a row, in pixels as setPadding takes it.
	 */
	protected final int TEXT_PADDING = 10;

	public RFSpinnerAdapter(RFSelectorWidget selectorWidget) {
		mSelectorWidget = selectorWidget;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		String[] itemText = mSelectorWidget.getItemText();
		if(itemText == null){
			return 0;
		}
		return itemText.length;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		String[] itemText = mSelectorWidget.getItemText();
		
		// Matches getCount, which reports 0 rows in this case.
		if(itemText == null){
			return null;
		}
		
		List<TagValue> tagValues = new ArrayList<TagValue>(3);
		
		TagValue nameTagValue = new TagValue("text", itemText[position]);
		tagValues.add(nameTagValue);
		
		// With no selector font, only the text tag is passed.
		if(mSelectorWidget.getFont() != null){	
			TagValue fontTagValue = new TagValue("font", mSelectorWidget.getFont());
			tagValues.add(fontTagValue);
		}
		
		if (convertView == null) {
			LinearLayout  linearLayout = new LinearLayout(parent.getContext());

			RFTextWidget rfTextWidget = new RFTextWidget(mSelectorWidget.getActivity(), true, 
					"RFTextWidget", mSelectorWidget.getObjectList());

			RFTextView textView = (RFTextView)rfTextWidget.getView();
			// the text view draws the widget's text across the row's width
			linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			rfTextWidget.setTagValues(tagValues);
			rfTextWidget.setProperties(tagValues, true, false);
			
			// The colour is set only when the row is built, so a reused row keeps the colour it
			// got then.
			int color = mSelectorWidget.getColor();
			textView.setTextColor(color);
			
			linearLayout.setPadding(TEXT_PADDING, TEXT_PADDING, 
				TEXT_PADDING, TEXT_PADDING);

			v = linearLayout;
		} else {
			v = convertView;	
			LinearLayout linearLayout = (LinearLayout)v;
			// A reused view must be a row built above, with the RFTextView as the first child of
			// its LinearLayout.
			RFTextView tv = (RFTextView)
				linearLayout.getChildAt(0);
			RFTextWidget rfTextWidget = (RFTextWidget)tv.getWidget();
			rfTextWidget.setProperties(tagValues, true, false);
		}
		return v;
	}

}
