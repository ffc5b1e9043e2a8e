/*
 * Extends the platform Gallery for the RFWidget kept as the view tag. It adds orientation, row
 * count and row height as stored settings, plus a TouchInterceptor built for the same widget.
 * Touch interception is handed to that interceptor, and horizontal fling speed is damped before
 * the Gallery sees it. willScroll reports whether a drag in a given direction has room to move.
 * The widget paints after the gallery in onDraw.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.dalrilio.viz.adapters.RFAdapter;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.widgets.RFWidget;

public class RFGalleryView extends Gallery implements RFWidgetHolder  {

	protected final String TAG="RFGalleryView";
	
	protected int mOrientation=LinearLayout.VERTICAL;
	
	protected int mNumRows=0;
	protected int mRowHeight=0;
	
	protected TouchInterceptor mTouchInterceptor;
	
	public RFGalleryView(RFWidget widget, Context context ) {
		super(context);
		
		setTag(widget);
		mTouchInterceptor=new TouchInterceptor(widget, getContext());
	}
	
	public RFWidget getWidget() {
		
		RFWidget widget=(RFWidget)getTag();
		return widget;
	}
	
	public int getOrientation()
	{
		return mOrientation;
	}
	
	public void setOrientation(int nOrient)
	{
		mOrientation=nOrient;
	}
	
	public int getNumRows()
	{
		return mNumRows;
	}
	
	public void setNumRows(int nNumRows)
	{
		mNumRows=nNumRows;
	}
	
	public int getRowHeight()
	{
		return mRowHeight;
	}
	
	public void setRowHeight(int nRowHeight)
	{
		mRowHeight=nRowHeight;
	}
	
    public boolean canScroll() {
		return true;
	}
	
    public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){

        float normal = 1000;
        // Turns speed v into sign(v)*sqrt(1000*|v|), so slow flings get faster and fast ones get
        // slower. A fling at 4000 px/s becomes 2000, and one at 250 becomes 500.
        velocityX = (float) (velocityX * (Math.sqrt(normal) / Math.sqrt(Math.abs(velocityX))));

       return super.onFling (e1, e2, velocityX, velocityY);
    }

	public boolean onTouchEventNotCalled (MotionEvent event)
	{
		return (mTouchInterceptor.onTouchEvent(event));
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return (mTouchInterceptor.onInterceptTouchEvent(event));
	}
	
	public TouchInterceptor getTouchInterceptor()
	{
		return mTouchInterceptor;
	}
	
	/**
	 * Only the vertical orientation can return true, and the adapter must be an RFAdapter. The
	 * children and the adapter count are consulted only when at least one child is on screen.
	 */
	public boolean willScroll(int nDeltaX, int nDeltaY)
	{
		boolean fScroll=false;
		
		if (mOrientation==LinearLayout.VERTICAL)
		{
			RFAdapter adapter=(RFAdapter)getAdapter();
			int nNumChildren=getChildCount();
			int nAdapterChildren=adapter.getCount();
			
			
			if (nNumChildren>0)
			{
				//if scrolling down
				if (nDeltaX<0)
				{
					View topChild=getChildAt(0);
					if (topChild.getTop()>0)
					{
						fScroll=true;
					}
				}
				else  //scrolling up
				{
					View topchild=getChildAt(0);
					// Estimates the full content height as the first child's height times the
					// adapter count, then compares it with this view's bottom edge; for example,
					// 30 items of 50 pixels give 1500.
					int nScrollHeight=topchild.getMeasuredHeight()*nAdapterChildren;
					if (nScrollHeight>getBottom())
					{
						fScroll=true;
					}
				}
			}
			
			
			
			
		}
		
		return fScroll;
	}
	
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		RFWidget rfWidget=getWidget();
		rfWidget.draw(canvas);
		
		

	}
	
	



}
