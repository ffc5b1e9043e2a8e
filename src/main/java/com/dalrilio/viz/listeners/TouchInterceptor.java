package com.dalrilio.viz.listeners;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Shared drag handling for a scrolling container widget. mRFWidget must be both an
 * RFScrollingContainer and an RFWidgetContainer, or the casts below throw ClassCastException.
 */
public class TouchInterceptor {
	
	private static final String	TAG								= "TouchListener";

	private final int			SCROLL_PAST_THRESHOLD			= 40;
	private boolean				mTopLevel;
	private RFWidget			mRFWidget;
	private float				mLastMotionY;
	private float				mLastMotionX;
	private int					mTouchSlop;
	private float				mStartMotionX;
	private float				mStartMotionY;
	private boolean				mHasDragged;
	private int					mStartPageIndex;
	private float				mDownX;
	private float				mDownY;
	
	private boolean				mfScrolledVerticalBeforeStart	= false;
	private boolean				mfScrolledVerticalPastEnd		= false;
	private boolean				mfScrolledHorizontalBeforeStart	= false;
	private boolean				mfScrolledHorizontalPastEnd		= false;
	
	public TouchInterceptor(RFWidget rfWidget, Context context) {
		super();
		mRFWidget = rfWidget;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		// The distance a touch can wander before we think the user is
		// scrolling in
		// pixels
		mTouchSlop = configuration.getScaledTouchSlop();
	}
	
	/**
	 * Largest child bottom plus bottom margin among visible, non-float children that have
	 * include-in-parent-autosize (default true). Returns 0 when no child qualifies.
	 */
	protected int maxChildBottom() {
		int max = 0;
		
		for (RFWidget subwidget : ((RFWidgetContainer) mRFWidget).getSubwidgets()) {
			if ( !subwidget.isFloatPositioned()) {
				View child = subwidget.getView();
				if (subwidget.getBooleanProperty("include-in-parent-autosize",
						true) && child.getVisibility() == View.VISIBLE
						&& (child.getBottom() + subwidget.layoutInfo.getBottomMargin()) > max)
					max = child.getBottom() + subwidget.layoutInfo.getBottomMargin();
			}
		}
		return max;
	}
	
	/**
	 * Same as maxChildBottom, measured on the right edge and right margin.
	 */
	protected int maxChildRight() {
		ViewGroup parent = (ViewGroup) mRFWidget.getView();
		int max = 0;
		
		for (RFWidget subwidget : ((RFWidgetContainer) mRFWidget).getSubwidgets()) {
			if ( !subwidget.isFloatPositioned()) {
				View child = subwidget.getView();
				if (subwidget.getBooleanProperty("include-in-parent-autosize",
						true) && child.getVisibility() == View.VISIBLE
						&& (child.getRight() + subwidget.layoutInfo.getRightMargin()) > max)
					max = child.getRight() + subwidget.layoutInfo.getRightMargin();
			}
		}
		return max;
	}
	
	public boolean isTopLevel() {
		return mRFWidget.getUpdateParent() == null;
	}
	
	public boolean hasDragged() {
		return mHasDragged;
	}
	
	public void setDragged(boolean f) {
		mHasDragged = f;
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		RFScrollingContainer rfScrollingContainer = (RFScrollingContainer) mRFWidget;
		final int action = ev.getAction();
		boolean intercept = false;
		
		// Once a drag is claimed, every later MOVE is intercepted without re-checking, so a child
		// cannot take the gesture back mid-drag.
		if ((action == MotionEvent.ACTION_MOVE) && mHasDragged) {
			Log.d(TAG, "onInterceptTouchEvent id = " + mRFWidget.getId()
					+ " action = " + action + " intercept = " + true);
			return true;
		}
		
		if (rfScrollingContainer.canScroll() == false) {
			Log.d(TAG, "onInterceptTouchEvent id = " + mRFWidget.getId()
					+ " action = " + action + " intercept = false");
			return false;
		}
		
		final float x = ev.getX();
		final float y = ev.getY();
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;
				mStartMotionX = x;
				mStartMotionY = y;
				mDownX = x;
				mDownY = y;
				intercept = false;
				
				// The past-edge flags are cleared only here, on an intercepted DOWN. They then
				// stay set until the next one and are handed to handleBounds on UP.
				mfScrolledVerticalBeforeStart = false;
				mfScrolledVerticalPastEnd = false;
				mfScrolledHorizontalBeforeStart = false;
				mfScrolledHorizontalPastEnd = false;
				
				// The page index is fixed at DOWN; applyPageScrolling snaps relative to it, not to
				// the current scroll.
				if (rfScrollingContainer.isPageScrolling()) {
					mStartPageIndex = rfScrollingContainer.getCurrentPageIndex();
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				// Here mLastMotion is only set on DOWN, so the slop test measures total distance
				// from the touch-down point.
				mHasDragged = false;
				
				final int xDiff = (int) Math.abs(x - mLastMotionX);
				if (xDiff > mTouchSlop) {
					mHasDragged = true;
				}
				final int yDiff = (int) Math.abs(y - mLastMotionY);
				if (yDiff > mTouchSlop) {
					mHasDragged = true;
				}
				
				if (mHasDragged) {
					// see if the drag would be in the direction we can scroll
					float dx = (mStartMotionX - x);
					float dy = (mStartMotionY - y);
					
					RFWidget childToScroll = willChildScroll(mRFWidget, (int) mStartMotionX, (int) mStartMotionY,
							(int) dx, (int) dy);
					if (childToScroll != null) {
						Log.d(TAG, "onInterceptTouchEvent " + mRFWidget.getId() + " scrolling child = "
								+ childToScroll.getId());
					} else {
						Log.d(TAG, "onInterceptTouchEvent " + mRFWidget.getId() + " no scrolling child");
					}
					// A child that can scroll in this direction keeps the gesture. The parent
					// intercepts only if no child claims it and its own bounds allow movement.
					mHasDragged = (childToScroll == null);
					if (mHasDragged) {
						// With fApplyScroll false the view is not moved, but the past-edge flags
						// can still be set.
						mHasDragged = doActualScrollingStuff(dx, dy, false);
					}
				}
				intercept = mHasDragged;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mHasDragged = false;
				break;
		}
		
		return intercept;
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		View view = mRFWidget.getView();
		RFScrollingContainer rfScrollingContainer = (RFScrollingContainer) mRFWidget;
		
		final int action = ev.getAction();
		
		// Ignore ACTION_DOWN if it has a non-zero edge flag... almost certainly
		// it's a system gesture
		if (action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
			Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = "
					+ action + " return = false");
			return false;
		}
		
		// Ignore events if the view is not visible
		if (view.getVisibility() != View.VISIBLE) {
			Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = "
					+ action + " return = false");
			return false;
		}
		
		final float x = ev.getX();
		final float y = ev.getY();
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mStartMotionX = x;
				mLastMotionY = y;
				mStartMotionY = y;
				mHasDragged = false;
				
				return true;
			case MotionEvent.ACTION_MOVE:
				// Unlike in onInterceptTouchEvent, these deltas are per event, because mLastMotion
				// is moved by the whole pixels taken after every MOVE. The fraction left over adds
				// to the next MOVE, so slow moves of less than a pixel each still scroll.
				final int deltaX = (int) (mLastMotionX - x);
				final int deltaY = (int) (mLastMotionY - y);
				
				mLastMotionX -= deltaX;
				mLastMotionY -= deltaY;
				
				// A move that scrolls nothing, such as the finger resting before it lifts, keeps a
				// drag that earlier moves made.
				mHasDragged = doActualScrollingStuff(deltaX, deltaY, true) || mHasDragged;
				
				return mHasDragged;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				
				// Without a drag, UP and CANCEL fall out of the switch and return false.
				if (mHasDragged) {
					if (rfScrollingContainer.isPageScrolling()) {
						applyPageScrolling(rfScrollingContainer, view);
					}
					
					rfScrollingContainer.handleBounds(mfScrolledHorizontalBeforeStart,
							mfScrolledHorizontalPastEnd, mfScrolledVerticalBeforeStart,
							mfScrolledVerticalPastEnd);
					
					Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = "
							+ action + " return = true");
					mHasDragged = false;
					return true;
				}
		}
		
		Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = "
				+ action + " return = false");
		return false;
	}
	
	public void applyPageScrolling(RFScrollingContainer rfScrollingContainer,
			View view) {
		
		// orientation 0 = horizontal, 1 = vertical
		if (rfScrollingContainer.getOrientation() == LinearLayout.HORIZONTAL) {
			float dx = mLastMotionX - mDownX;
			// The cast applies before %, and the remainder keeps the sign of dx. For example, page
			// 320 and dx -500 give a partial of -180. Since 180 > 160, the view advances one page.
			int partialPage = (int) dx % rfScrollingContainer.getPageSize();
			int deltaPage = 0;
			
			if (Math.abs(partialPage) > (rfScrollingContainer.getPageSize() / 2)) {
				
				if (dx < 0) {
					if (view.getScrollX() + view.getWidth() < rfScrollingContainer.getContentsWidth())
						deltaPage = 1;
				} else {
					if (view.getScrollX() > 0)
						deltaPage = -1;
				}
				
				
			}
			
			view.scrollTo((mStartPageIndex + deltaPage) * rfScrollingContainer.getPageSize(), 0);
			
		} else if (rfScrollingContainer.getOrientation() == LinearLayout.VERTICAL) {
			float dy = mLastMotionY - mDownY;
			int partialPage = (int) dy % rfScrollingContainer.getPageSize();
			int deltaPage = 0;
			
			if (Math.abs(partialPage) > (rfScrollingContainer.getPageSize() / 2)) {
				
				if (dy < 0) {
					if (view.getScrollY() + view.getHeight() < rfScrollingContainer.getContentsHeight())
						deltaPage = 1;
				} else {
					if (view.getScrollY() > 0)
						deltaPage = -1;
				}
				
			}
			
			view.scrollTo(0, (mStartPageIndex + deltaPage) * rfScrollingContainer.getPageSize());
		}
	}
	
	public boolean doActualScrollingStuff(float dx, float dy,
			boolean fApplyScroll) {
		RFScrollingContainer rfScrollingContainer = (RFScrollingContainer) mRFWidget;
		View view = mRFWidget.getView();
		
		// if dy is neg, scrolling down the window
		if (dy < 0) {
			// if it's > 0, the window is already scrolled down; we can move up
			if (view.getScrollY() > 0) {
				// if we're scrolling to the top cell, allow the drag, but then
				// notify of bounceback
				if (-dy > view.getScrollY()) {
					// An overshoot counts as scrolling past the start only beyond 40 px. dy is
					// clamped so scrollY ends at 0.
					if ((-dy - view.getScrollY()) > SCROLL_PAST_THRESHOLD) mfScrolledVerticalBeforeStart = true;
					dy = -view.getScrollY();
				}
			} else {
				// can't scroll down since we're at the start; set flag and
				// don't scroll
				if (-dy > SCROLL_PAST_THRESHOLD) mfScrolledVerticalBeforeStart = true;
				dy = 0;
			}
		}
		// if dy is +, we're moving cells UP; scrolling down the dataset
		else if (dy > 0) {
			int bottomPadding = mRFWidget.getView().getPaddingBottom();
			int topPadding = mRFWidget.getView().getPaddingTop();
			int fakeBottom = view.getHeight() - bottomPadding;
			// This is the remaining downward room. For example, contents 1000, top padding 10,
			// height 500, bottom padding 10 and scrollY 300 give fakeBottom 490 and room 220. A dy
			// of 300 overshoots by 80, which sets the flag and clamps dy to 220.
			int dyScrollAvail  = rfScrollingContainer.getContentsHeight() + topPadding - view.getScrollY() - fakeBottom;
			// dyScrollAvail indicates whether we've scrolled far enough below
			// the last cell to cross past end threshold
			if (dyScrollAvail >= 0) {
				if (dy > dyScrollAvail) {
					if ((dy - dyScrollAvail) > SCROLL_PAST_THRESHOLD) mfScrolledVerticalPastEnd = true;
					dy = Math.min(dyScrollAvail, dy);
				}
			} else {
				// A negative value means the contents end above the padded bottom, so there is no
				// room to scroll at all.
				if (dy > SCROLL_PAST_THRESHOLD) mfScrolledVerticalPastEnd = true;
				dy = 0;
			}
		}
		
		/*
		 * SAME FOR HORIZONTAL
		 */
		// if dx is neg, scrolling right the window
		if (dx < 0) {
			// if it's > 0, the window is already scrolled right; we can move
			// left
			if (mRFWidget.getView().getScrollX() > 0) {
				// can we scroll past the start edge?
				if (-dx > mRFWidget.getView().getScrollX()) {
					if ((-dx - mRFWidget.getView().getScrollX()) > SCROLL_PAST_THRESHOLD) mfScrolledHorizontalBeforeStart = true;
					dx = -mRFWidget.getView().getScrollX();
				}
			} else {
				// can't scroll right since we're at the start; set flag and
				// don't scroll
				if (-dx > SCROLL_PAST_THRESHOLD) mfScrolledHorizontalBeforeStart = true;
				dx = 0;
			}
		}
		// if dx is +, we're moving cells LEFT; scrolling right the dataset
		else if (dx > 0) {
			int leftPadding = mRFWidget.getView().getPaddingLeft();
			int rightPadding = mRFWidget.getView().getPaddingRight();
			int fakeRightEdge = view.getWidth() - rightPadding;
			// Same room calculation as the vertical case, using widths and left/right padding.
			int dxScrollAvail = rfScrollingContainer.getContentsWidth() + leftPadding - view.getScrollX() - fakeRightEdge;
			// dxScrollAvail indicates whether we've scrolled far enough past
			// the last cell to cross past end threshold
			if (dxScrollAvail >= 0) {
				if (dx > dxScrollAvail) {
					if ((dx - dxScrollAvail) > SCROLL_PAST_THRESHOLD) mfScrolledHorizontalPastEnd = true;
					dx = Math.min(dxScrollAvail, dx);
				}
			} else {
				if (dx > SCROLL_PAST_THRESHOLD) mfScrolledHorizontalPastEnd = true;
				dx = 0;
			}
		}							
		
		boolean fHasDragged = false;
		
		
		// if we apply the scroll, it should get applied. If we are just
		// testing to see if we should intercept, then we should scroll before
		// and after bounds
		if (dx == 0 && dy == 0) {
			if (rfScrollingContainer.getOrientation() == LinearLayout.VERTICAL) {
				fHasDragged = mfScrolledVerticalPastEnd
						|| mfScrolledVerticalBeforeStart;
			} else if (rfScrollingContainer.getOrientation() == LinearLayout.HORIZONTAL) {
				fHasDragged = mfScrolledHorizontalPastEnd
						|| mfScrolledHorizontalBeforeStart;
			} else {
				fHasDragged = mfScrolledVerticalPastEnd
						|| mfScrolledVerticalBeforeStart
						|| mfScrolledHorizontalPastEnd
						|| mfScrolledHorizontalBeforeStart;
			}
		} else {
			fHasDragged = true;
			
			// Only the orientation's own axis moves; any other orientation value scrolls both
			// axes.
			if (rfScrollingContainer.getOrientation() == LinearLayout.VERTICAL) dx = 0;
			else if (rfScrollingContainer.getOrientation() == LinearLayout.HORIZONTAL) dy = 0;
			
			if (fApplyScroll) {
				// scrollBy takes whole pixel offsets
				view.scrollBy((int) dx, (int) dy);
			}
		}
		
		return fHasDragged;
	}
	
	public RFWidget willChildScroll(RFWidget parent, int startX, int startY,
			int dx, int dy) {
		// Depth-first search that returns the first subwidget reporting willScroll, or null if
		// none does. Hidden, fully transparent and view-less subwidgets are skipped.
		Rect hitRect = new Rect();
		
		// compensate for scroll before doing hit rect check
		startX += parent.getView().getScrollX();
		startY += parent.getView().getScrollY();
		
		for (RFWidget subWidget : ((RFWidgetContainer) parent).getSubwidgets()) {
			if ((subWidget.getView() != null) && !subWidget.isHidden()
					&& (subWidget.getAlpha() != 0)) {
				subWidget.getView().getHitRect(hitRect);
				if (subWidget instanceof RFScrollingContainer) {
					RFScrollingContainer tmpWidget = (RFScrollingContainer) subWidget;
					if (hitRect.contains(startX, startY)) {
						// A scrolling child under the touch that refuses this direction is
						// searched recursively, so a scrollable grandchild can still claim the
						// drag.
						if (tmpWidget.willScroll(dx, dy)) {
							return subWidget;
						} else {
							Log.d(TAG, "not scrolling child " + subWidget.getId());
							// translate start X and Y into local coordinate
							// space of current child to do recursive check
							int newStartX = startX
									- subWidget.getView().getLeft();
							int newStartY = startY
									- subWidget.getView().getTop();
							subWidget = willChildScroll(subWidget, newStartX,
									newStartY, dx, dy);
							if (subWidget != null) return subWidget;
						}
					}
				} else if (subWidget.willScroll(dx, dy)) {
					return subWidget;
				}
			}
		}
		return null;
	}
	
}
