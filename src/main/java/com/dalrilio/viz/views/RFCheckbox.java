/*
 * Draws a checkbox by hand for the RFCheckboxWidget kept as the view tag, without calling the
 * platform onDraw. Each draw picks the on or off check bitmap from the checked state and wraps the
 * widget caption across the padded width. It then paints the bitmap near the left edge, adds a
 * border when the widget asks for one, and finally runs the widget's appeared handlers. onMeasure
 * takes the parent's offered sizes as they are.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;

import com.dalrilio.viz.R;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.widgets.RFCheckboxWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFCheckbox extends CheckBox implements RFWidgetHolder {

	protected final int CHECKBOX_RIGHT_MARGIN = 10;
	protected final int CHECKBOX_LEFT_MARGIN = 5;
	protected final int SLOP = 10;
	
	public RFCheckbox(RFWidget widget, Context context) {
		super(context);
		
		setTag(widget);
	}
	
	public RFWidget getWidget() {
		
		RFWidget widget=(RFWidget)getTag();
		return widget;
	}
	

	
	protected void onDraw(Canvas canvas)
	{
		RFCheckboxWidget rfCheckboxWidget=(RFCheckboxWidget)getWidget();
		
		BitmapDrawable dr;
		if (isChecked()) {
			dr = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.btn_check_on);
		}
		else {
			dr = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.btn_check_off);
		}
		
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		
		// check mark is vertically centered at the left edge
		int vert_center = getMeasuredHeight() / 2 ;
		// The bounds place the bitmap CHECKBOX_LEFT_MARGIN pixels from the left and center it
		// vertically. In a view 40 pixels high, a bitmap 20 pixels high spans y 10 to 30.
		dr.setBounds(CHECKBOX_LEFT_MARGIN, vert_center - (dr.getIntrinsicHeight() / 2), dr.getIntrinsicWidth() + CHECKBOX_LEFT_MARGIN, (dr.getIntrinsicHeight() / 2) + vert_center);

		String captionString = rfCheckboxWidget.getText();

		float actualTextWidth = getWidth() - (getPaddingRight() + getPaddingLeft());
		PaintUtilities.drawWrappedText(this, getGravity(), canvas, paint, captionString, actualTextWidth, rfCheckboxWidget.getCharWidths());
		
		dr.draw(canvas);
		
		if (rfCheckboxWidget.shouldDrawBorder()) {
			RFView.drawBorder(this, canvas, rfCheckboxWidget.getBorderWidth(), rfCheckboxWidget.getBorderColor(), rfCheckboxWidget.getBorderRadius());
		}
		
		// This call sits at the end of onDraw, so it is made on every draw pass of the view.
		getWidget().executeAppearedHandlers();

	}
	
	@Override 
	protected void onMeasure(int inWidthMeasureSpec, int inHeightMeasureSpec)
	{
        setMeasuredDimension( View.MeasureSpec.getSize( inWidthMeasureSpec ), View.MeasureSpec.getSize( inHeightMeasureSpec ));
	}
	

	
	

}
