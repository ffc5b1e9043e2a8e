/*
 * Wraps a platform ProgressBar for the RFWidget passed at construction, which is kept as the view
 * tag and read back by getWidget. onDraw lets the bar paint first and then has the widget paint on
 * top of it.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ProgressBar;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFActivityIndicatorView extends ProgressBar implements RFWidgetHolder {
	

	
	protected final String TAG="RFButton";
	
	public RFActivityIndicatorView(RFWidget widget, Context context ) {
		super(context);
		
		setTag(widget);
		
	}
	
	public RFWidget getWidget() {
		
		RFWidget widget=(RFWidget)getTag();
		return widget;
	}
	

	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		RFWidget rfWidget=getWidget();
		rfWidget.draw(canvas);
		
		

	}
	


	
	

}
