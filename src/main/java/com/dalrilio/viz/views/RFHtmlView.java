/*
 * Hosts web content for the RFWidget kept as the view tag and lets the widget paint after the
 * page. Its contents width and height are the horizontal and vertical scroll extents that the
 * WebView computes.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFHtmlView extends WebView implements RFWidgetHolder {

	public RFHtmlView(RFWidget widget, Context context) {
		super(context);
		setTag(widget);

	}

	public RFWidget getWidget() {

		RFWidget widget = (RFWidget) getTag();
		return widget;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		RFWidget rfWidget = getWidget();
		rfWidget.draw(canvas);

	}
	
	
	public int getContentsWidth()
	{
		return (this.computeHorizontalScrollExtent());
	}
	
	public int getContentsHeight()
	{
		return (this.computeVerticalScrollExtent());
	}
}
