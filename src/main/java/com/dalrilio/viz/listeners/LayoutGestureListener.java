/*
 * Turns fast flings on a layout widget into animated scrolling of its scrolling layout along the
 * widget's orientation. onFling removes any queued fling step, builds a new horizontal or vertical
 * runnable with its own Scroller, and starts it when the speed passes the threshold. The runnable
 * bounds the Scroller by the contents size less the layout size, then posts itself to the layout;
 * each run moves the layout one step and posts again until the Scroller stops or the final
 * position is reached.
 */
package com.dalrilio.viz.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.views.Scroller;
import com.dalrilio.viz.widgets.RFLayoutWidget;

public class LayoutGestureListener extends GestureDetector.SimpleOnGestureListener
{
    private static final String TAG = "LayoutGestureListener";

    protected RFLayoutWidget mRFLayoutWidget;
    protected Activity mActivity;
  
	protected final static int MIN_SCROLL_PIXELS = 150;
	protected final static float SCROLL_FRACTION = 0.2f;
	/**
	 * Speed on the scrolling axis, in the pixels per second that GestureDetector reports, that a
	 * fling must strictly exceed; a fling at exactly 800 starts nothing.
	 */
	protected final static int SWIPE_THRESHOLD_VELOCITY = 800;

	/**
	 * Set to 1 when the fling's velocity on the scrolling axis is negative and to -1 otherwise; it
	 * is -1 before any fling.
	 */
	protected int mScrollDirection = -1;
	protected int mScrollAmount;	
	protected int mStartX;
	protected int mStartY;
	protected int mLastDestX;
	protected int mLastDestY;

	/**
	 * Runnable of the latest fling; null until the first fling, then replaced rather than reused
	 * by each fling.
	 */
	private FlingRunnable mFlingRunnable;
	
	/**
	 * Lets onFling start either axis through one field; the position and velocity given are along
	 * the scrolling axis only.
	 */
	private interface FlingRunnable extends Runnable
	{
		public void startUsingVelocity(int initialPos, int initialVelocity);
	}
	
	private class FlingRunnableHorizontal implements FlingRunnable
	{
		/**
		 * Each runnable owns its Scroller, so a new fling never shares animation state with an old
		 * one.
		 */
		private Scroller mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());

		@Override
		public void startUsingVelocity(int initialX, int initialVelocity)
		{
			if (initialVelocity == 0) return;
			
	        Log.d(TAG, "fling using velocity " + initialVelocity);
			RFLayout rfLayout = mRFLayoutWidget.getScrollingLayout();
			        	
        	int width = mRFLayoutWidget.getContentsWidth();
        	// The farthest offset is the contents width less the visible width; contents 3000 wide
        	// in a layout 1000 wide give a range of 0 to 2000.
        	int right = width - rfLayout.getWidth();
    		int left = 0;
			if (right > width) right = width;
			if (left < 0) left = 0;
			
       		Log.d(TAG, "horizontal fling x = " + initialX + " velocity = " + initialVelocity + " left = " + left + " right = " + right);

       		// The y position, velocity and bounds are all zero, so the animation moves along x
       		// only.
       		mScroller.fling(initialX, 0, initialVelocity, 0, left, right, 0, 0);
       		// Posting runs the first step later on the layout's queue rather than inside the
       		// gesture callback.
       		rfLayout.post(this);			
		}

		@Override
		public void run()
		{
			RFLayout rfLayout = mRFLayoutWidget.getScrollingLayout();
			// The code treats the result as whether the animation is still running; false ends the
			// loop because nothing is posted again.
			boolean animOn = mScroller.computeScrollOffset();
			Log.d(TAG, "scroller time left = " + mScroller.getTimeLeft());
			if (!animOn) {
				Log.d(TAG, "terminated at time left = " + mScroller.getTimeLeft());
			} else {
				int stopX = mScroller.getFinalX();
				int destX = mScroller.getCurrX();
				// Keeps the step from passing the final position. Moving back toward the start it
				// may not go under that position, otherwise it may not go over it.
				if (stopX < mScroller.getStartX()) {
					// For example, start 500, final 0 and current -20 give 0; start 200, final 600
					// and current 640 give 600.
					if (destX < stopX) {
						destX = stopX;
					}
				} else {
					if (destX > stopX) {
						destX = stopX;
					}
				}
				Log.d(TAG, "scroll from " + rfLayout.getScrollY() + " by " + destX + " amount left " + stopX);
				// Once the layout sits at the final position no scroll is applied and the loop stops.
				if (rfLayout.getScrollX() != stopX) {
					rfLayout.scrollTo(destX, 0);
					rfLayout.post(this);
				}
			}
		}
	}

	private class FlingRunnableVertical implements FlingRunnable
	{
		private Scroller mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());

		@Override
		public void startUsingVelocity(int initialY, int initialVelocity)
		{
			if (initialVelocity == 0) return;

	        Log.d(TAG, "fling using velocity " + initialVelocity);
			RFLayout rfLayout = mRFLayoutWidget.getScrollingLayout();

        	int height = mRFLayoutWidget.getContentsHeight();
        	// Contents 2000 tall in a layout 800 tall give a range of 0 to 1200.
        	int bottom = height - rfLayout.getHeight();
    		int top = 0;
			if (bottom > height) bottom = height;

			Log.d(TAG, "vertical fling y = " + initialY + " velocity = " + initialVelocity + " top = " + top + " bottom = " + bottom);

       		// The x position, velocity and bounds are all zero, so the animation moves along y
       		// only.
       		mScroller.fling(0, initialY, 0, initialVelocity, 0, 0, top, bottom);
       		rfLayout.post(this);
		}

		@Override
		public void run()
		{
			RFLayout rfLayout = mRFLayoutWidget.getScrollingLayout();
			boolean animOn = mScroller.computeScrollOffset();
			Log.d(TAG, "scroller time left = " + mScroller.getTimeLeft());
			if (!animOn) {
				Log.d(TAG, "terminated at time left = " + mScroller.getTimeLeft());
			} else {
				int stopY = mScroller.getFinalY();
				int destY = mScroller.getCurrY();
				// Same clamp as the horizontal step, on y: the step may not pass the final
				// position in the direction of travel.
				if (stopY < mScroller.getStartY()) {
					if (destY < stopY) {
						destY = stopY;
					}
				} else {
					if (destY > stopY) {
						destY = stopY;
					}
				}
				Log.d(TAG, "scroll from " + rfLayout.getScrollY() + " by " + destY + " amount left " + stopY);
				// Once the layout sits at the final y it neither scrolls nor reposts, which ends
				// the loop even if the Scroller is still running.
				if (rfLayout.getScrollY() != stopY) {
					rfLayout.scrollTo(0, destY);
					rfLayout.post(this);
				}
			}
		}
	}

	public LayoutGestureListener(Activity aActivity, RFLayoutWidget aWidget)
	{
		mActivity = aActivity;
		mRFLayoutWidget = aWidget;
	}
	
	@Override	
	public boolean onDown(MotionEvent motionEvent)
	{
        Log.d(TAG, "onDown");
    	// If this returned false the touch would go unconsumed, so later events of the gesture,
    	// and onFling with them, might not arrive.
    	return true; // this is an ack to MotionEvent.ACTION_DOWN indicating continus updates
	}
	
    @Override
    public boolean onFling(MotionEvent touchEvent1, MotionEvent touchEvent2, float velocityX, float velocityY)
    {
       	// A fresh runnable, and with it a fresh scroller, is created for every fling. The one
       	// before is taken off the layout's queue first, so only the newest scrolls the layout.
       	RFLayout rfLayout = mRFLayoutWidget.getScrollingLayout();
       	rfLayout.removeCallbacks(mFlingRunnable);
       	// The runnable is built before the speed check, so it is replaced even by a fling too slow
       	// to start it.
       	if (mRFLayoutWidget.getOrientation() == LinearLayout.HORIZONTAL) mFlingRunnable = new FlingRunnableHorizontal();
       	else mFlingRunnable = new FlingRunnableVertical();

       	if (mRFLayoutWidget.getOrientation() == LinearLayout.HORIZONTAL) 
    	{
			if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
			{
				mLastDestX = 0;
				// For example, velocityX -1200 passes the threshold, sets the direction to 1 and
				// starts the fling with velocity 1200.
				mScrollDirection = (velocityX < 0) ? 1 : -1;				
				// The fling starts from the layout's current offset rather than the touch
				// position, so it continues from where the layout sits.
				mStartX = rfLayout.getScrollX();
        		// The velocity is negated because a finger moving left, with negative velocity,
        		// must raise the scroll offset to show content further right.
        		mFlingRunnable.startUsingVelocity(mStartX, (int)-velocityX);        		
				return true;				
			}
    	}
    	else if (mRFLayoutWidget.getOrientation() == LinearLayout.VERTICAL)
    	{    		
    		if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) 
			{ 
    			mLastDestY = 0;
    			mScrollDirection = (velocityY < 0) ? 1 : -1;    			
    			mStartY = rfLayout.getScrollY();
    			// Negated as on the horizontal axis: an upward finger movement raises the vertical
    			// offset.
    			mFlingRunnable.startUsingVelocity(mStartY, (int)-velocityY);
				return true;            		
			}
    	}

    	// A slow fling, or an orientation that is neither horizontal nor vertical, still removed
    	// the previous runnable above, so it halts any fling in progress without starting a new
    	// one.
    	return false;
    }	
}
