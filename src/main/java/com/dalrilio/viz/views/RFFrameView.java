/*
 * Holds an RFLayoutWidget's scrolling layout and float layout and stacks both at the same
 * rectangle. setFrame sizes this view by measuring it exactly at the rectangle's size converted to
 * device units. onLayout places both child layouts at the scrolling layout's content offset and
 * content size, also in device units. getFrame and getBounds each build a new rectangle from the
 * current left, top and measured size on every call.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.FrameLayout;

import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.CGPoint;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFFrameView extends FrameLayout implements RFWidgetHolder, RFFrameAndBounds {

	protected final String TAG="RFScrollView";
	
	public boolean scrollEnabled;
	public CGPoint contentOffset=new CGPoint(0,0);
	public CGSize contentSize=new CGSize(0,0);
	

	public RFLayoutWidget mRFLayoutWidget;

	public RFFrameView(RFLayoutWidget rfLayoutWidget, Context c) {
		super(c);
		mRFLayoutWidget=rfLayoutWidget;
		setTag(rfLayoutWidget);
		setStaticTransformationsEnabled(false);
	}
	


	public CGRect getFrame() 
	{	
		return new CGRect(getLeft(),getTop(),getMeasuredWidth(),getMeasuredHeight());
	}

	public CGRect getBounds() 
	{
		return new CGRect(getLeft(),getTop(),getMeasuredWidth(),getMeasuredHeight());
	}

	/**
	 * Only the size of rect reaches the measure pass; rect.origin is only logged, so the view's
	 * position comes from the parent's layout.
	 */
	public void setFrame(CGRect rect) 
	{		

		CGSize sz=rect.size;
		CGSize dp=sz.sizeToDevice();
		
		int widthSpec = MeasureSpec.EXACTLY | (int)dp.width;
		int heightSpec = MeasureSpec.EXACTLY | (int)dp.height;
		measure( widthSpec, heightSpec);
		Log.d(TAG,  "setFrame " + getId() + "("+ rect.origin.x+", "+rect.origin.y+", "+rect.size.width+", "+rect.size.height+")");
		
	}
	
	
	public RFWidget getWidget() {
		
		
		return mRFLayoutWidget;
	}
	
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	
	{

		
		RFLayout scrollView=mRFLayoutWidget.getScrollingLayout();
		// The content offset gives the origin and the content size gives the extent. After device
		// conversion, an offset of (0,-100) with a size of 320x960 lays both views out from y -100
		// to 860.
		CGRect scrollFrame=new CGRect(scrollView.contentOffset.sizeToDevice(),scrollView.contentSize.sizeToDevice());
		scrollView.layout((int)scrollFrame.origin.x,(int)scrollFrame.origin.y, (int)(scrollFrame.origin.x+scrollFrame.size.width),(int)(scrollFrame.origin.y+scrollFrame.size.height));
		
		RFFloatLayout floatView=mRFLayoutWidget.getFloatLayout();
		floatView.layout((int)scrollFrame.origin.x,(int)scrollFrame.origin.y, (int)(scrollFrame.origin.x+scrollFrame.size.width),(int)(scrollFrame.origin.y+scrollFrame.size.height));

	}
	
	protected void onDraw(Canvas canvas)
	{
		
		super.onDraw(canvas);

		RFWidget rfWidget=getWidget();
		rfWidget.draw(canvas);
		
		

	}

}
