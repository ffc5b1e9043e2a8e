/*
 * Adapts the button widget to an RFCheckbox whose checked state is both its form value and its
 * "selected" property, reported as YES or NO. createView aligns the text right and vertically
 * centered, and widens the left padding to 40 so the box fits. setPropertiesInternal and
 * getPropertiesInternal consume "selected" after the parent chain, and retainValue stores the
 * current state as a "selected" tag. Sizing measures the text with padding and, when the result is
 * shorter than the check drawable plus 4, remeasures at that height.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View.MeasureSpec;

import com.dalrilio.viz.R;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.CheckboxOnTouchListener;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFCheckbox;

import java.util.ArrayList;
import java.util.List;

public class RFCheckboxWidget extends RFButtonWidget{
	public RFCheckboxWidget(Activity activity, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) {
		super(activity, fAssignTagValues, widgetName, objectList);
		
		// The super constructor already dispatched to this class's createView and then reset
		// leftPadding to 10; calling createView again replaces that view and puts leftPadding back
		// to 40.
		if (fAssignTagValues) {
			createView(activity);
		}
	}


	/**
	 * Both are compile-time constants, so they already hold their values when createView runs from
	 * inside the super constructor.
	 */
	protected final int CHECKBOX_HORIZONTAL_PADDING = 40;	// extra space needed
	protected final int CHECKBOX_VERTICAL_PADDING = 4;	// extra space needed
	
	@Override
	public void createView(Context context) {
		mView = new RFCheckbox(this, context);
		((RFCheckbox)mView).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		// We need to leave room for the checkbox
		layoutInfo.leftPadding = CHECKBOX_HORIZONTAL_PADDING;
	}
	
	@Override
	public String getFormValue() {
		//
		//		checked => "YES"
		//		not checked => "NO"
		return( ( ((RFCheckbox)mView).isChecked() ) ? "YES" : "NO");

	}
	
	/**
	 * Added both to the left padding and to the exact width in
	 * getPreferredSizeForLayoutSizeNotCalled; a 120-pixel first measure leads to an exact width of
	 * 173.
	 */
	protected int getCheckboxWidth() {
		return (53);
	}
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, 
			boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		List<TagValue> unprocessedTagValues;
		
		unprocessedTagValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);
		
		RFCheckbox checkbox = (RFCheckbox) mView;
		ArrayList<TagValue> currUnprocessedTagValues = new ArrayList<TagValue>();

		// Handle all properties we have locally.
		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			TagValue tagValue = unprocessedTagValues.get(iProp);

			// If no value, ignore.
			if (tagValue.mValue == null) {
				continue;
			}

			if (tagValue.mTag.equals("selected")) {
				checkbox.setChecked(Utility.getBoolean(tagValue.mValue));
			}
			else {
				// Add this to list to be handled by the caller
				currUnprocessedTagValues.add(tagValue);
			}
		}
		
		return (currUnprocessedTagValues);
	}
	
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValues) {
		List<TagValue> unprocessedTagValues;

		unprocessedTagValues = super.getPropertiesInternal(tagValues);

		ArrayList<TagValue> currUnprocessedTagValues = new ArrayList<TagValue>();
		RFCheckbox checkbox = (RFCheckbox) mView;

		// Handle all properties we have locally.
		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			TagValue tagValue = unprocessedTagValues.get(iProp);

			// The "selected" tag is answered in place and left out of the returned list, so the
			// caller never treats it as unhandled; there is no null-value check because the value
			// is being written here, not read.
			if (tagValue.mTag.equals("selected")) {
				// Value will be YES or NO
				tagValue.mValue = Utility.toYesNo(checkbox.isChecked());
				}
			else {
				// Add this to list to be handled by the caller
				currUnprocessedTagValues.add(tagValue);
			}
		}

		return (currUnprocessedTagValues);
	}

	@Override
	public CGSize getPreferredSizeForLayoutSize(CGSize layoutSize) {
		setSizeFromTextAndPadding(layoutSize, mText);
		
		// Measure the view, then see if we need extra height for the checkbox.
		
		Drawable checkboxDrawable = ((BitmapDrawable)mView.getContext().getResources().getDrawable(R.drawable.btn_check_on));
		
		// If it needs more height, add enough so the checkbox fits inside the padding

		if (mView.getMeasuredHeight() < (CHECKBOX_VERTICAL_PADDING + checkboxDrawable.getIntrinsicHeight())) {
			// For a drawable 32 pixels high, h2 is 36.
			int h2 = checkboxDrawable.getIntrinsicHeight() + CHECKBOX_VERTICAL_PADDING;
			
			// OR-ing EXACTLY into a size gives the same spec as MeasureSpec.makeMeasureSpec. The
			// width stays at the current measure, so only the height grows. A measured height of
			// 40 with a 32-pixel drawable skips this step, since 40 is not below 36.
			mView.measure(MeasureSpec.EXACTLY | mView.getMeasuredWidth(), 
						MeasureSpec.EXACTLY | h2);

		}
		
		return(new CGSize(mView.getMeasuredWidth(),mView.getMeasuredHeight()).sizeFromDevice());
	}	
	public CGSize getPreferredSizeForLayoutSizeNotCalled(CGSize layoutSize) {
		CGSize ret;
		 
		CGSize pad = new CGSize(layoutInfo.leftPadding, layoutInfo.topPadding);
		// Padding is kept in layout units and converted to device pixels before it is handed to
		// the view.
		pad = pad.sizeToDevice();
		CGSize pad2 = new CGSize(layoutInfo.rightPadding, layoutInfo.bottomPadding);
		pad2 = pad2.sizeToDevice();
		
		mView.setPadding((int)pad.width + getCheckboxWidth(),
						(int)pad.height,
						(int)pad2.width,
						(int)pad2.height);
		
		// The first pass measures with AT_MOST against the layout size in device units, so the
		// text takes its natural size within it. The second pass then fixes that size exactly,
		// with getCheckboxWidth added to the width.
		ret = layoutSize.sizeToDevice();
		
		int widthMeasureSpec = MeasureSpec.AT_MOST |(int)ret.width;
		int heightMeasureSpec= MeasureSpec.AT_MOST|(int)ret.height;
		mView.measure(widthMeasureSpec, heightMeasureSpec);
		
		Log.d("RFTextWidget", "getPreferredSizeForLayoutSize id "+getId()+"(" + 
				mView.getMeasuredWidth() + 
				", " + 
				mView.getMeasuredHeight() + 
				")");
		
		// First pass with "at most" is done; now make it "exactly"
		ret = new CGSize(mView.getMeasuredWidth() + getCheckboxWidth(),
						 mView.getMeasuredHeight());
		widthMeasureSpec = MeasureSpec.EXACTLY |(int)ret.width;
		heightMeasureSpec= MeasureSpec.EXACTLY|(int)ret.height;
		mView.measure(widthMeasureSpec, heightMeasureSpec);
		
		ret = new CGSize(mView.getMeasuredWidth(),
				 mView.getMeasuredHeight());
		
		return(ret.sizeFromDevice());
	}	
	@Override
	public int applyAlphaToView(float alpha) {
		RFWidget.applyAlphaToView(this.getView(), alpha);
		
		RFCheckbox v = (RFCheckbox)this.getView();
		
		int a = (int)(alpha * 255.0f);
		int c = v.getCurrentTextColor();
		
		// Same alpha-byte replacement as the button widget: the RGB bytes are kept and the top
		// byte becomes a.
		c &= 0x00FFFFFF;
		c |= (a << 24); 
		v.setTextColor(c);
		
		return (a);
	}
	
	@Override
	public void applyBackgroundColor(int argb) {
		Drawable background;
		
		background = ((RFCheckbox)mView).getBackground();
		background.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.MULTIPLY));
	}
	
	@Override
	public void retainValue() {
		TagValue tagValue;
		boolean checked;

		checked = ((RFCheckbox)mView).isChecked();
		
		// Keep selected at YES, NO
		tagValue = new TagValue("selected", ((checked) ? "YES" : "NO"));
		// Stores the state under "selected", the same tag that setPropertiesInternal reads back.
		addTagValue(tagValue);
	}
	
	@Override
	public void setOnTouchListener(List<RFObject> objectList) {
		
		setOnTouchListener(new CheckboxOnTouchListener(objectList));
	}


}
