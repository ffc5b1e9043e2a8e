/*
 * Turns fling gestures on a repeater view into animated scrolls. onFling picks one of four
 * runnables by the view's orientation and by whether the repeater scrolls by page. It records the
 * direction and whether the fling started at either end of the content, then starts the runnable,
 * which reposts itself to the view's queue on each pass. The plain runnables move the view to the
 * scroller's position, while the page-view ones step by a fixed share of a page toward the
 * boundary. The direction and end flags live in this outer listener and are read by the runnables;
 * the page runnables pass the end flags to handleBounds once and clear them, and stopFling asks
 * only the newest runnable to stop at its next pass.
 */
package com.dalrilio.viz.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.dalrilio.viz.views.RFRepeaterView;
import com.dalrilio.viz.views.Scroller;
import com.dalrilio.viz.widgets.RFRepeaterWidget;

public class RepeaterGestureListener extends GestureDetector.SimpleOnGestureListener {
	protected static final int MIN_SCROLL_PIXELS = 150;
	private final static String TAG = "RepeaterGestureListener";
	/**
	 * Speed that horizontal flings are given in place of the gesture's own, keeping only its sign;
	 * the vertical runnables pass the real velocity instead.
	 */
	protected static final int MAX_THRESHOLD_VELOCITY = 2400;
	/**
	 * Minimum speed along the view's orientation for onFling to treat the gesture as a swipe;
	 * slower flings make onFling return false.
	 */
	protected static final int SWIPE_THRESHOLD_VELOCITY = 800;
	/**
	 * Share of a page that the page-view runnables move per pass, e.g. a 300-pixel column moves 60
	 * pixels a pass, so about five passes per page.
	 */
	protected static final float SCROLL_FRACTION = 0.2f;

	protected Activity mActivity;
	protected RFRepeaterWidget mRepeater;
	protected int mLastDestX;
	protected int mLastDestY;
	protected int mStartX;
	protected int mStartY;
	/**
	 * 1 moves content forward (scroll offset growing), -1 backward; onFling sets it from the sign
	 * of the velocity, a negative finger velocity meaning forward.
	 */
	protected int mScrollDirection = -1;
	/**
	 * Set by onFling when a fling starts at an end of the content; only the page-view runnables
	 * read them.
	 */
	protected boolean mfScrolledHorizontalBeforeStart = false;
	protected boolean mfScrolledHorizontalPastEnd = false;
	protected boolean mfScrolledVerticalBeforeStart = false;
	protected boolean mfScrolledVerticalPastEnd = false;
	protected int mScrollAmount;
	/**
	 * The latest runnable created by onFling; stopFling acts only on this one.
	 */
	private FlingRunnable mFlingRunnable;

	public RepeaterGestureListener(Activity activity, RFRepeaterWidget repeater) {
		mActivity = activity;
		mRepeater = repeater;
	}
	
	/**
	 * Returning true marks the down event as handled, and GestureDetector passes that on as the
	 * result of onTouchEvent for the event.
	 */
	@Override
	public boolean onDown(MotionEvent motionEvent) {
		Log.d(TAG,"onDown");
		return true;
	}
	
	/**
	 * Only sets the stop flag, which the runnable reads on its next posted pass, so the scroll
	 * doesn't end at once; before the first fling this does nothing.
	 */
	public void stopFling() {
		if(mFlingRunnable != null ) {
			mFlingRunnable.stop(true);
		}
	}
	
    @Override
    public boolean onFling(MotionEvent touchEvent1, MotionEvent touchEvent2, float velocityX, float velocityY) {
    	RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
    	
    	// Each fling replaces mFlingRunnable, so the one before is taken off the view's queue
    	// first; stopFling then reaches the only runnable still scrolling.
    	repeaterView.removeCallbacks(mFlingRunnable);
    	if( repeaterView.getOrientation() == LinearLayout.HORIZONTAL ) {
    		if (mRepeater.isPageScrolling()) {
    			mFlingRunnable = new FlingRunnableHorizontalPageView();
    		} else {
    			mFlingRunnable = new FlingRunnableHorizontal();
    		}
    	} else { // VERTICAL
    		if (mRepeater.isPageScrolling()) {
    			mFlingRunnable = new FlingRunnableVerticalPageView();
    		} else {
    			mFlingRunnable = new FlingRunnableVertical();
    		}
    	}
    	
    	// Cleared on every fling so an end reached on an earlier fling isn't reported again; the
    	// branches below set them anew.
    	mfScrolledHorizontalBeforeStart = false;
    	mfScrolledHorizontalPastEnd = false;
    	mfScrolledVerticalBeforeStart = false;
    	mfScrolledVerticalPastEnd = false;
    	
    	if( repeaterView.getOrientation() == LinearLayout.HORIZONTAL ) {
        	if( Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) { // horizontal swipe?
        		mLastDestX = 0;
	   			mScrollDirection = (velocityX < 0.0) ? 1 : -1;
	   			mStartX = mRepeater.getView().getScrollX();
	   			if( mScrollDirection > 0 ) {
	   				// Forward from within one column of the content width counts as past the end,
	   				// e.g. scrollX 1800, column 300, contents 2000 gives 2100 >= 2000.
	   				if(mStartX + repeaterView.getColumnWidth() >= mRepeater.getContentsWidth()) {
	   					mfScrolledHorizontalPastEnd = true;
	   				}
	   			} else if( mScrollDirection < 0 ) {
	   				if(mStartX <= 0 ) {
	   					mfScrolledHorizontalBeforeStart = true;
	   				}
	   			}
	   			repeaterView.getTouchInterceptor().setDragged(false);
           		// The velocity is negated, so a leftward finger gives a positive value, matching
           		// direction 1.
           		mFlingRunnable.startUsingVelocity(mStartX, (int) -velocityX);
		   		return true;
         	}
    	} else if( repeaterView.getOrientation() == LinearLayout.VERTICAL ) {
        	if( Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY ) { // vertical swipe?
        		mLastDestY = 0;
	   			mScrollDirection = (velocityY < 0.0) ? 1 : -1;
	   			mStartY = mRepeater.getView().getScrollY();
	   			if( mScrollDirection > 0 ) {
	   				if(mStartY + repeaterView.getRowHeight() >= mRepeater.getContentsHeight()) {
	   					mfScrolledVerticalPastEnd = true;
	   				}
	   			} else if( mScrollDirection < 0 ) {
	   				if(mStartY <= 0 ) {
	   					mfScrolledVerticalBeforeStart = true;
	   				}
	   			}
	   			repeaterView.getTouchInterceptor().setDragged(false);
           		mFlingRunnable.startUsingVelocity(mStartY, (int) -velocityY);
		   		return true;
         	}
    	}
    	
    	// Slower flings go unhandled, yet a new runnable has still replaced mFlingRunnable above.
    	return false;
    }
    
    /**
     * Base of the four fling animations: each owns its own scroller and stop flag and reposts
     * itself through the view until it ends.
     */
    private abstract class FlingRunnable implements Runnable {
    	protected Scroller mScroller;
    	protected boolean mStop = false;

    	public Scroller getScroller() {
    		return mScroller;
    	}

    	/**
    	 * Read and cleared by the subclass's run; a value set before the first run still takes
    	 * effect on that run.
    	 */
    	public void stop(boolean stop) {
    		mStop = stop;
    	}

    	public abstract void startUsingVelocity(int initialPosition, int initialVelocity);
    }
    
    private class FlingRunnableHorizontal extends FlingRunnable {
    		
    	public FlingRunnableHorizontal() {
    		super();
            mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());
    	}
    	
	    public void startUsingVelocity(int initialX, int initialVelocity) {
	        // A zero velocity leaves the scroller unset and posts nothing.
	        if (initialVelocity == 0) return; // there's no point!

	        Log.d(TAG, "fling using velocity " + initialVelocity);
	        RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
	    	int maxWidth = mRepeater.getContentsWidth();
	    	int left = 0;
	    	int right = maxWidth;
	    	
	    	if( mRepeater.isPageScrolling() ) {
	    		Log.d(TAG, "the repeater is page scrolling");
	    		// Page scrolling bounds the fling to the column holding scrollX: column 300 and
	    		// scrollX 750 give column 2, left 600, right 900. The column width must be
	    		// non-zero, as integer division by zero throws.
	    		int numColumnsScrolled = repeaterView.getScrollX()/repeaterView.getColumnWidth();
	    		right = (numColumnsScrolled + 1) * repeaterView.getColumnWidth();
	    		left = numColumnsScrolled * repeaterView.getColumnWidth();
	    		Log.d(TAG,"numColumnsScrolled = " + numColumnsScrolled + " left = " + left + " right = " + right);
	    	} else {
		    	// Otherwise the furthest offset is the content width less the visible width, e.g.
		    	// 2000 - 800 = 1200.
		    	right -= repeaterView.getMeasuredWidth();
	    	}
	    	
	    	if( right > maxWidth ) {
	    		right = maxWidth;
	    	}
	    	
	    	if( left < 0 ) {
	    		left = 0;
	    	}
	    	
	    	Log.d(TAG, "horizontal fling x = " + initialX + " velocity = " + initialVelocity + " left = " + left + " right = " + right);
	    	// Only the sign survives; the magnitude becomes MAX_THRESHOLD_VELOCITY, so every
	    	// horizontal fling runs at the same speed.
	    	int velocityX = initialVelocity < 0 ? 0 - MAX_THRESHOLD_VELOCITY :  MAX_THRESHOLD_VELOCITY;
	        mScroller.fling(initialX, 0, velocityX, 0, left, right, 0, 0);
	        // Posting queues run on the view's thread; run reposts itself until the scroller
	        // finishes or a stop is requested.
	        repeaterView.post(this);
	    }

	    @Override
	    public void run() {
	    	RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
	         boolean more = mScroller.computeScrollOffset();
	         Log.d(TAG, "scroller time left = " + mScroller.getTimeLeft());
	         // A finished scroller or a stop request ends the loop by not reposting; mStop is
	         // cleared so the flag doesn't carry over to a later run of this instance.
	         if( more == false || mStop == true ) {
	        	 mStop = false;
	        	 Log.d(TAG, "terminated at time left = " + mScroller.getTimeLeft() + " position = " + mScroller.getCurrX() + " final = " + mScroller.getFinalX());
	         } else {
	            
	        	int scrollAmountLeft = mScroller.getFinalX();
	        	int scrollAmount = mScroller.getCurrX();
    			
	        	// This clamps the current position to the final one so it never overshoots, in
	        	// whichever direction it moves.
	        	if (scrollAmountLeft < mScroller.getStartX()) {
	        		if( scrollAmount < scrollAmountLeft ) {
	        			scrollAmount = scrollAmountLeft;
	        		}
	        	} else {
	        		if( scrollAmount > scrollAmountLeft) {
	        			scrollAmount = scrollAmountLeft;
	        		}
	        	}
	
	        	Log.d(TAG, "scroll from " + repeaterView.getScrollY() + " by " + scrollAmount + " amount left " + scrollAmountLeft );
            	// Reaching the final position ends the loop without a repost.
            	if( repeaterView.getScrollX() != scrollAmountLeft ) {
		            	// scrollTo takes the scroller's absolute position, not a delta.
		            	repeaterView.scrollTo(scrollAmount, 0);
		        	 	repeaterView.post(this);
            	}
	            
	         } 
	    }
    }
    
    private class FlingRunnableVertical extends FlingRunnable {
		
    	public FlingRunnableVertical() {
    		super();
            mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());
    	}
    	
	    /**
	     * Same bounds as the horizontal version, on rows and heights, but the real velocity is
	     * passed through unchanged.
	     */
	    public void startUsingVelocity(int initialY, int initialVelocity) {
	        if (initialVelocity == 0) return; // there's no point!

	        Log.d(TAG, "fling using velocity " + initialVelocity);
	        RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
	    	int maxHeight = mRepeater.getContentsHeight();
	    	int top = 0;
	    	int bottom = maxHeight;
	    	
	    	if( mRepeater.isPageScrolling() ) {
	    		int numRowsScrolled = repeaterView.getScrollY()/repeaterView.getRowHeight();
	    		bottom = (numRowsScrolled + 1) * repeaterView.getRowHeight();
	    		top = numRowsScrolled * repeaterView.getRowHeight();
	    	} else {
		    	bottom -= repeaterView.getMeasuredHeight();
	    	}
	    	
	    	if( bottom > maxHeight ) {
	    		bottom = maxHeight;
	    	}
	    	
	    	if( top < 0 ) {
	    		top = 0;
	    	}
	    	
	    	Log.d(TAG, "vertical fling y = " + initialY + " velocity = " + initialVelocity + " top = " + top + " bottom = " + bottom);
	        mScroller.fling(0, initialY, 0, initialVelocity, 0, 0, top, bottom);
	        repeaterView.post(this);
	    }

	    @Override
	    public void run() {
	    	RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
	         boolean more = mScroller.computeScrollOffset();
	         Log.d(TAG, "scroller time left = " + mScroller.getTimeLeft());
	         if( more == false || mStop == true ) {
	        	 mStop = false;
	        	 Log.d(TAG, "terminated at time left = " + mScroller.getTimeLeft());
	         } else {

	        	int scrollAmountLeft = mScroller.getFinalY();
	        	int scrollAmount = mScroller.getCurrY();
    			
	        	// Same clamp toward the final position as the horizontal run.
	        	if (scrollAmountLeft < mScroller.getStartY()) {
	        		if( scrollAmount < scrollAmountLeft ) {
	        			scrollAmount = scrollAmountLeft;
	        		}
	        	} else {
	        		if( scrollAmount > scrollAmountLeft) {
	        			scrollAmount = scrollAmountLeft;
	        		}
	        	}
	
	        	Log.d(TAG, "scroll from " + mRepeater.getView().getScrollY() + " by " + scrollAmount + " amount left " + scrollAmountLeft );
            	// Unlike the horizontal run, this always scrolls and reposts while the scroller
            	// has more, so it ends only when the scroller finishes or a stop is requested.
            	repeaterView.scrollTo(0, scrollAmount);
        	 	repeaterView.post(this);
	            
	         } 
	    }
    }
    
    private class FlingRunnableHorizontalPageView extends FlingRunnable {
    	/**
    	 * Width of the target page, right minus left; run moves a fixed share of it each pass.
    	 */
    	private int mScrollAmount;
		
    	public FlingRunnableHorizontalPageView() {
    		super();
            mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());
    	}
    	
	    public void startUsingVelocity(int initialX, int initialVelocity) {
	        if (initialVelocity == 0) return; // there's no point!

	        Log.d(TAG, "horizontal fling (page view) using velocity " + initialVelocity);
	        RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
	        
    		// A backward fling from exactly on a column boundary pages back to the column before.
    		int numColumnsScrolled = (repeaterView.getScrollX() - (mScrollDirection < 0 ? 1 : 0))/repeaterView.getColumnWidth();
    		int numItems = repeaterView.getNumColumns();
    		// Width of all columns, the cap for right.
    		int maxWidth = numItems * repeaterView.getColumnWidth();
	    	
	    	// With column 300, scrollX 600 backward gives (600-1)/300 = 1, so left 300 and right
	    	// 600; forward gives 2, so 600 to 900. At scrollX 0 backward, (0-1)/300 is 0, since
	    	// Java division truncates toward zero.
	    	int right = (numColumnsScrolled + 1) * repeaterView.getColumnWidth();
    		
	    	if( right > maxWidth ) {
	    		right = maxWidth;
	    	}
	    	
	    	int left = numColumnsScrolled * repeaterView.getColumnWidth();
	    	if( left < 0 ) {
	    		left = 0;
	    	}

	    	// One column width unless right was capped or left clamped.
	    	mScrollAmount = right - left;
	    	
	    	Log.d(TAG, "horizontal fling (page view) x = " + initialX + " velocity = " + initialVelocity + " left = " + left + " right = " + right + " scroll amount = " + mScrollAmount);
	    	int velocityX = initialVelocity < 0 ? 0 - MAX_THRESHOLD_VELOCITY :  MAX_THRESHOLD_VELOCITY;
	    	mScroller.fling(initialX, 0, velocityX, 0, left, right, 0, 0);
	    	Log.d(TAG,"scroller start = " + mScroller.getStartX() + " final = " + mScroller.getFinalX());
	    	
	    	// Check scroller values...
	    	if( initialX != mScroller.getStartX() || right != mScroller.getFinalX()) {
	    		// The check only logs; the fling goes on whatever the scroller reports.
	    		Log.e(TAG,"BAD SCROLLER VALUES");
	    	}
	        repeaterView.post(this);
	    }

	    @Override
	    public void run() {
	    	RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
	         // Only the scroller's final position is used; its current position doesn't drive this
	         // run.
	         mScroller.computeScrollOffset();
	         
	         int finalX = mScroller.getFinalX();
	         int scrollLeft = finalX - repeaterView.getScrollX();
        	 Log.d(TAG,"scroller horizontal left = " + scrollLeft + " final = " + finalX + " curr scroll = " + repeaterView.getScrollX() );
            
        	// No distance left ends the loop: nothing is reposted, though the drag mark is still
        	// cleared below.
        	if( Math.abs(scrollLeft) > 0 ) {
    			int movex = 0;
      			
    			// A stop request jumps the rest of the way in one step, so the view lands on the
    			// page boundary rather than between pages.
    			if( mStop == true ) {
    				movex = scrollLeft;
    			} else {
    				if( mScrollDirection > 0 ) {
    					// Step of 20% of the page, truncated to an int: 300 gives 60.
    					movex = (int) (mScrollAmount * SCROLL_FRACTION) ;
    				} else {
    					movex = -(int) (mScrollAmount * SCROLL_FRACTION);
    				}
    						
    			}
    			
    			
    			// Make sure we don't scroll past the amount left
                if( mScrollDirection > 0 ) {
        			// E.g. a 60-pixel step with 40 left becomes 40, landing exactly on finalX.
        			if( movex > scrollLeft ) {
        				movex = scrollLeft;
        			}
                } else {
        			if( movex < scrollLeft ) {
        				movex = scrollLeft;
        			}
                }
	
    			Log.d(TAG, "scroll from " + mRepeater.getView().getScrollX() + " by " + movex);
        		repeaterView.scrollBy(movex, 0);
                // The end flags from onFling reach handleBounds on the first pass only, since they
                // are cleared right after.
                if( mfScrolledHorizontalPastEnd == true || mfScrolledHorizontalBeforeStart == true ) {
                	mRepeater.handleBounds(mfScrolledHorizontalBeforeStart, mfScrolledHorizontalPastEnd, false, false);
                	mfScrolledHorizontalBeforeStart = false;
                	mfScrolledHorizontalPastEnd = false;
                }
				if( mStop == false ) {
	        		repeaterView.post(this);
				}
        		// Cleared after the repost choice so a stop is consumed by exactly one pass.
        		mStop = false;
        	}

        	repeaterView.getTouchInterceptor().setDragged(false);
	    }
    }
    
    private class FlingRunnableVerticalPageView extends FlingRunnable {
    	private int mScrollAmount;
		
    	public FlingRunnableVerticalPageView() {
    		super();
            mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());
    	}
    	
	    public void startUsingVelocity(int initialY, int initialVelocity) {
	        if (initialVelocity == 0) return; // there's no point!

	        Log.d(TAG, "fling using velocity " + initialVelocity);
	        RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
	    	
    		// A backward fling from exactly on a row boundary pages back to the row before.
    		int numRowsScrolled = (repeaterView.getScrollY() - (mScrollDirection < 0 ? 1 : 0))/repeaterView.getRowHeight();
    		// Same row arithmetic as the horizontal page view, using row height.
    		int numItems = repeaterView.getNumRows();
    		int height = (numItems * repeaterView.getRowHeight());
    		int bottom = (numRowsScrolled + 1) * repeaterView.getRowHeight();
    		if( bottom > height ) {
    			bottom = height;
    			// Unlike the horizontal page view, this also sets an end flag itself when the
    			// target row lies past the last row.
    			mfScrolledVerticalPastEnd = true;
    		}
    		
    		int top = numRowsScrolled * repeaterView.getRowHeight();
    		// top drops below zero only when scrollY is itself negative, since (0 - 1)/h truncates
    		// to 0 for any row height above one.
    		if( top < 0 ) {
    			top = 0;
    			mfScrolledVerticalBeforeStart = true;
    		}

    		mScrollAmount = bottom - top;
    		
	        // Here the real velocity is passed, not the fixed one the horizontal runnables use.
	        mScroller.fling(0, initialY, 0, initialVelocity, 0, 0, top, bottom);
	        repeaterView.post(this);
	    }

	    @Override
	    public void run() {
	    	// A pending stop request only cancels this pass
	    	if( mStop == true ) {
	    		// Returning before any move halts the animation where it stands, unlike the
	    		// horizontal page view, which snaps to the boundary on a stop.
	    		mStop = false;
	    		return;
	    	}
	    	RFRepeaterView repeaterView = (RFRepeaterView) mRepeater.getView();
	         mScroller.computeScrollOffset();

	         int finalY = mScroller.getFinalY();
	         int scrollLeft = finalY - mRepeater.getView().getScrollY();
            
        	if( Math.abs(scrollLeft) > 0 ) {
    			int movey = 0;
    			
    			if( mStop == true ) {
    				movey = scrollLeft;
    			} else {
    				if( mScrollDirection > 0 ) {
    					movey = (int) (mScrollAmount * SCROLL_FRACTION);
    				} else {
    					movey = -(int) (mScrollAmount * SCROLL_FRACTION);
    				}
    						
    			}
    			
    			// Make sure we don't scroll past the amount left
                if( mScrollDirection > 0 ) {
        			if( movey > scrollLeft ) {
        				movey = scrollLeft;
        			}
                } else {
        			if( movey < scrollLeft ) {
        				movey = scrollLeft;
        			}
                }
	
            	Log.d(TAG, "scroll from " + mRepeater.getView().getScrollX() + " by " + movey );
        		repeaterView.scrollBy(0, movey);
                // Reported once, then cleared, as in the horizontal page view.
                if( mfScrolledVerticalBeforeStart == true || mfScrolledVerticalPastEnd == true ) {
                	mRepeater.handleBounds(false, false, mfScrolledVerticalBeforeStart, mfScrolledVerticalPastEnd);
                	mfScrolledVerticalBeforeStart = false;
                	mfScrolledVerticalPastEnd = false;
                }
				if( mStop == false ) {
	        		repeaterView.post(this);
				}
        		mStop = false;
        	}
        	
        	repeaterView.getTouchInterceptor().setDragged(false);
	    }
    }
}
