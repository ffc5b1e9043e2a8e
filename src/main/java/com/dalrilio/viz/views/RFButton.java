/*
 * Draws a button whose caption comes from the RFButtonWidget kept as the view tag. onDraw lets the
 * platform button paint first. It then wraps the widget's text, using the widget's per-character
 * widths, into the width left between the horizontal paddings, and lets the widget paint last.
 * onMeasure takes the sizes the parent offers.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFButtonWidget;
import com.dalrilio.viz.widgets.RFLayoutInfo;
import com.dalrilio.viz.widgets.RFWidget;

public class RFButton extends Button implements RFWidgetHolder {
	

	
	
	
	protected final String TAG="RFButton";
	
	public RFButton(RFWidget widget, Context context ) {
		super(context);
		
		setTag(widget);
		
		setGravity(Gravity.CENTER);
	}
	
	public RFWidget getWidget() {
		
		RFWidget widget=(RFWidget)getTag();
		return widget;
	}
	

	
	protected void onDraw(Canvas canvas)
	{
		
		super.onDraw(canvas);

		RFButtonWidget rfButtonWidget=(RFButtonWidget)getWidget();
		
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		
		
		RFLayoutInfo li=rfButtonWidget.getLayoutInfo();
		CGSize ulPadding = new CGSize(((float)li.leftPadding),((float)li.topPadding)); // upper left
		ulPadding.sizeToDevice();
		
		String s = getText().toString();
		// The wrap width leaves out the left and right padding, so a 200-pixel button with 10
		// pixels on each side wraps its text within 180.
		float actualTextWidth = getWidth() - (getPaddingRight() + getPaddingLeft());
		PaintUtilities.drawWrappedText(this, getGravity(), canvas, paint, rfButtonWidget.getText(), actualTextWidth, rfButtonWidget.getCharWidths());
		
		rfButtonWidget.draw(canvas);
		
	}
	
	
	@Override 
	protected void onMeasure(int inWidthMeasureSpec, int inHeightMeasureSpec)
	{
        // The spec modes are ignored and only the size parts are kept, so the parent's specs, not
        // the text, decide the button size.
        setMeasuredDimension( View.MeasureSpec.getSize( inWidthMeasureSpec ), View.MeasureSpec.getSize( inHeightMeasureSpec ));
	}
	


	
	

}
