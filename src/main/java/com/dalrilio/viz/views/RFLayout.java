/*
 * Serves as an absolutely positioned container for an RFLayoutWidget kept as the view tag, holding
 * scroll flags, orientation and content geometry as plain state. Touches go first to a gesture
 * detector built around a LayoutGestureListener and, if unconsumed, to a TouchInterceptor for the
 * same widget. Touch handling and interception both return false while the view is disabled. Each
 * layout pass of a visible layout asks every child's widget to apply its own layout.
 * setContentSize measures the view exactly at the new content size in device units.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.LayoutGestureListener;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.widgets.CGPoint;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFLayout extends AbsoluteLayout implements RFWidgetHolder, RFFrameAndBounds  {



	protected final String TAG="RFLayout";
	protected final String TAG2="RFLayoutChild";
	protected final String TAG3="RFLayoutOnMeasure";
	
	protected int mOrientation=LinearLayout.VERTICAL;
	protected boolean mfEnableVerticalScroll=true;
	protected boolean mfEnableHorizontalScroll=true;
	
	protected final int MIN_SCROLL=20;
	
	protected TouchInterceptor mTouchInterceptor;
	
	public boolean scrollEnabled=true;
	public CGPoint contentOffset;
	public CGSize contentSize;
	public CGRect bounds;
	public CGRect frame;
	
	
	protected GestureDetector mGestureDetector;
	

	/**
	 * The widget passed in must be an RFLayoutWidget, because the gesture listener is built with
	 * that cast and construction fails otherwise.
	 */
	public RFLayout(RFWidget widget, Context context, boolean fFloatLayer) {
		super(context);
		
		setTag(widget);
		mTouchInterceptor=new TouchInterceptor(widget, context);
		contentOffset=new CGPoint(0,0);
		contentSize=new CGSize(0,0);
		bounds = new CGRect(0, 0, 0, 0);
		frame = new CGRect(0, 0, 0, 0);
		// A ViewGroup skips onDraw by default, so without this the widget's drawing in onDraw
		// would never run.
		setWillNotDraw(false);
		setScrollContainer(true);
		
		setStaticTransformationsEnabled(false);

		mGestureDetector = new GestureDetector(new LayoutGestureListener(widget.getActivity(), (RFLayoutWidget) widget));


	}
	
	public RFWidget getWidget() {
		
		RFWidget widget=(RFWidget)getTag();
		return widget;
	}
	
	

	public CGRect getBounds() {
		return bounds;
	}

	public CGRect getFrame() {
		return frame;
	}

	public void setFrame(CGRect rect) {
		frame = rect;
	}

	/**
	 * True when either axis has scrolling enabled; both axes start out enabled.
	 */
	public boolean isScrollable() {
		return mfEnableVerticalScroll || mfEnableHorizontalScroll;
	}

	public boolean getEnableVerticalScroll() {
		return mfEnableVerticalScroll;
	}
	
	public boolean getEnableHorizontalScroll() {
		return mfEnableHorizontalScroll;
	}
	
	public void setEnableVerticalScroll(boolean f)
	{
		mfEnableVerticalScroll=f;
	}

	public void setEnableHorizontalScroll(boolean f)
	{
		mfEnableHorizontalScroll=f;
	}
	
	public int getOrientation()
	{
		return mOrientation;
	}
	
	
	
	public void setOrientation(int nOrientation)
	{
		mOrientation=nOrientation;
	}
	
	
	public boolean soleChild()
	{
		return RFView.soleChild(this);
	}
	
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		RFWidget widget=getWidget();
		// For a hidden widget, the children's widgets are not asked to apply their layout during
		// this pass.
		if ( ! widget.isHidden()) {
		
			Log.d(TAG, "onLayout id " + getWidget().getId() + " ("+l+", "+t+", "+r+", "+b+")");
			for (int iChild = 0; iChild < getChildCount(); iChild++) {
				View childView = getChildAt(iChild);
				RFWidget child = ((RFWidgetHolder) childView).getWidget();
				child.applyLayout();
			}
		}

	}

	
	private boolean canScroll() {
		return mfEnableVerticalScroll || mfEnableHorizontalScroll;
	}
	
	
	RFLayout getOtherLayout() {
		RFLayoutWidget rfLayoutWidget = (RFLayoutWidget) getWidget();
		return rfLayoutWidget.getScrollingLayout();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isEnabled() ) {
			
			// The gesture detector sees each event first. Only events it does not consume go on to
			// the interceptor, so a recognised gesture never reaches it.
			boolean consumedEvent = mGestureDetector.onTouchEvent(ev);
			if (consumedEvent) {
				return true; // gestureDetector consumed this event
			}
			return mTouchInterceptor.onTouchEvent(ev);	
		}
		else {
			return false;
		}
	}

	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isEnabled()) {
			return mTouchInterceptor.onInterceptTouchEvent(ev);
		}
		else
		{
			return false;
		}
	}
	
	
	public TouchInterceptor getTouchInterceptor()
	{
		return mTouchInterceptor;
	}
	
	
	

	
    protected void onDraw(Canvas canvas)
	{
		
		super.onDraw(canvas);

		RFWidget rfWidget=getWidget();
		rfWidget.draw(canvas);
		
		

	}
    
    
	
	/**
	 * Replaces the stored size, then measures this view with exact specs at the device-converted
	 * size. onMeasure below takes those sizes unchanged as the measured dimensions.
	 */
	public void setContentSize(CGSize size) {
		contentSize = size;
		CGSize dp=contentSize.sizeToDevice();
		int widthSpec = MeasureSpec.EXACTLY | (int)dp.width;
		int heightSpec = MeasureSpec.EXACTLY | (int)dp.height;
		measure( widthSpec, heightSpec);
	}
	
	public CGSize getContentSize()
	{
	
		return contentSize;
	}
	

	@Override 
	protected void onMeasure(int inWidthMeasureSpec, int inHeightMeasureSpec)
	{
    	// Keeps only the size part of each spec whatever its mode, so the size given to measure
    	// becomes the view's measured size.
    	setMeasuredDimension( View.MeasureSpec.getSize( inWidthMeasureSpec ), View.MeasureSpec.getSize( inHeightMeasureSpec ));
	}




}
