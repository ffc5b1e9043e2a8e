/*
 * Acts as a container that positions nothing itself: each layout pass asks the RFWidget behind
 * every child to apply its own layout. The view's own widget, kept as the tag, paints in onDraw,
 * followed by a green border at the widget's border width. Frame, bounds, orientation and the
 * float flag are stored values for other code to read, and setFrame only stores the rectangle.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.RFWidget;

public class RFFloatLayout extends ViewGroup implements RFWidgetHolder {
	
	protected final String TAG="RFFloatLayout";
	
	public CGRect bounds;
	public CGRect frame;
	
	protected int mOrientation=LinearLayout.VERTICAL;
	private boolean mIsFloat=true;
	

	public RFFloatLayout(RFWidget widget, Context context) {
		super(context);
		
		setTag(widget);
		
		setStaticTransformationsEnabled(false);

	}
	
	public RFWidget getWidget() {
		
		RFWidget widget=(RFWidget)getTag();
		return widget;
	}
	
	public boolean isFloat()
	{
		return mIsFloat;
	}
	
	public int getOrientation()
	{
		return mOrientation;
	}
	
	public CGRect getBounds()
	{
		return bounds;
	}
	
	public CGRect getFrame()
	{
		return frame;
	}
	
	public void setFrame(CGRect rect)
	{
		frame=rect;
	}
	
	
	public void setOrientation(int nOrientation)
	{
		mOrientation=nOrientation;
	}
	
	
	
	
	/**
	 * Searches the children of v in order for the first one whose id equals nId. It returns that
	 * child's index, or -1 when nothing matches or v has no children.
	 */
	protected int getChildIndex(ViewGroup v, int nId)
	{
		int match=-1;
		for(int x=0;x<v.getChildCount();x++)
		{
			View view=v.getChildAt(x);
			if (view.getId()==nId)
			{
				match=x;
				break;
			}
			
		}
		
		return match;
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		Log.d(TAG, "onLayout id " + getWidget().getId() + " ("+l+", "+t+", "+r+", "+b+")");
		for (int iChild = 0; iChild < getChildCount(); iChild++) {
			View childView = getChildAt(iChild);
			// Every child must implement RFWidgetHolder, or this cast throws.
			RFWidget child = ((RFWidgetHolder) childView).getWidget();
			child.applyLayout();
		}

	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		RFWidget rfWidget=getWidget();
		rfWidget.draw(canvas);

		RFView.drawBorder(this, canvas, rfWidget.getBorderWidth(), Color.GREEN, 0);
	}

}
