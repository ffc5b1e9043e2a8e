/*
 * Lays out child widgets in a vertical or horizontal flow inside a scrollable container and
 * manages the Android views that host them. layoutWidgetContentsInRect walks the children in
 * order. For each one it calls getWidgetFrame, which uses getWidgetSize, getWidgetPosition and
 * calculateWidgetRemainingSize, then stores the frame in the child's layoutInfo, sets it and
 * recurses into the child. getPreferredSizeForLayoutSize runs the same flow as a dry run that only
 * measures. applyLayout later pushes the stored frames onto the real views. mView starts as an
 * RFLayout; createFloatLayout swaps it for an RFFrameView that wraps that layout plus a floating
 * layer, and getScrollingLayout always returns the inner layout.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFFloatLayout;
import com.dalrilio.viz.views.RFFrameView;
import com.dalrilio.viz.views.RFLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both a widget container and a scrolling container; which views it owns depends on
 * whether createFloatLayout has run.
 */
public class RFLayoutWidget extends RFWidget implements RFWidgetContainer, RFScrollingContainer {
	protected static final String TAG = "RFLayoutWidget";
	
	/**
	 * Used as an "unbounded" width when a horizontal-flow child is measured without a fixed width;
	 * getWidgetFrame clamps any width at or above this back to the layout width.
	 */
	protected static float FLT_MAX = 100000000;
	/**
	 * Zero constants that callers copy with new CGSize(...) or new CGPoint(...) before changing
	 * them; layoutWidgetContentsInRect assigns CGPointZero itself as a content offset, so that
	 * object is shared with the scrolling layout.
	 */
	protected static CGSize CGSizeZero = new CGSize(0, 0);
	protected static CGPoint CGPointZero = new CGPoint(0, 0);
	
	/**
	 * Static fallbacks used by getMarginForWidget and getPaddingForWidget when a side has no
	 * setting; they are shared by every instance of this class.
	 */
	public static float marginAll = 0;
	public static float paddingAll = 0;
	
	/**
	 * Pairs a child's computed frame with the flow offset reached after that child, so
	 * getWidgetFrame can return both. It is an inner class, so it needs an instance of the
	 * enclosing widget.
	 */
	public class RFFrameWithOffset {
		public CGRect frame;
		public float offset;
		
		public RFFrameWithOffset() {
			frame = new CGRect(0,0,0,0);
			offset = 0;
		}
		
		public CGRect getFrame() {
			return frame;
		}
		
		public void setFrame(CGRect frame) {
			this.frame = frame;
		}
		
		public RFFrameWithOffset(double x, double y, double width, double height, double offset) {
			frame = new CGRect(x,y,width,height);
			this.offset = (float) offset;
		}
		
		public RFFrameWithOffset(float x, float y, float width, float height, float offset) {
			frame = new CGRect(x,y,width,height);
			this.offset = offset;
		}
	}
	
	// 0 = horizontal, 1 = vertical
	protected int mOrientation = LinearLayout.VERTICAL;
	
	/**
	 * Passed to getWidgetFrame as defaultFollowMargin, where it becomes the bottom margin of a
	 * vertical-flow child that has neither a "margin" nor a "bottom-margin" setting. Horizontal
	 * flow does not use it.
	 */
	protected float DEFAULT_WIDGET_VERT_SPACING = 10;
	
	protected CGRect mContentFrame;
	protected boolean mfInLayout = false;
	
	/**
	 * The scroll flags are read by canScroll and willScroll. In layoutWidgetContentsInRect, an
	 * enabled axis takes its content size from the farthest child edge, and a disabled axis keeps
	 * the widget's bounds size.
	 */
	public boolean mEnableVerticalScroll = true;
	public boolean mEnableHorizontalScroll = true;
	/**
	 * When false, layoutWidgetContentsInRect turns scrolling off whenever the content fits the
	 * container on both axes.
	 */
	public boolean mEnableZoom = false;
	
	/**
	 * Stays null until createFloatLayout runs; after that it holds the original RFLayout while
	 * mView holds the RFFrameView wrapper.
	 */
	protected RFLayout mScrollingContentView;
	protected RFFloatLayout mFloatView;
	
	/**
	 * createView runs first so mView exists; the widget name then sets the orientation, and any
	 * other name keeps vertical.
	 */
	public RFLayoutWidget(Activity context, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) {
		// When fAssignTagValues is false, no view is created here, so mView is whatever the
		// superclass constructor left.
		super(context, widgetName, objectList);
		
		if(fAssignTagValues) createView(context);
		
		if(widgetName.equals("RFHorizontalLayoutWidget") || widgetName.equals("HorizontalLayout")) {
			mOrientation = LinearLayout.HORIZONTAL;
		}
		else if(widgetName.equals("RFVerticalLayoutWidget")) {
			mOrientation = LinearLayout.VERTICAL;
		}		
	}
	
	@Override
	public void createView(Context context) {
		// Resets both float-layer fields, so a freshly created view is unwrapped and
		// hasFloatLayout reports false.
		mView = new RFLayout(this, context, false);
		mScrollingContentView = null;
		mFloatView = null;
	}
	
	public boolean isVertical() {
		return mOrientation == LinearLayout.VERTICAL;
	}
	
	/**
	 * The paging methods are fixed stubs for RFScrollingContainer: this container never
	 * page-scrolls.
	 */
	public boolean isPageScrolling() {
		return false;
	}
	
	public int getPageSize() {
		return 0;
	}
	
	public int getCurrentPageIndex() {
		return 0;
	}
	
	public int getOrientation() {
		return mOrientation;
	}
	
	/**
	 * Copies the widget through the superclass, then copies each child recursively and parents
	 * every child copy to the new widget instead of this one.
	 */
	public RFWidget copy() throws RFShortcodeException {
		RFLayoutWidget widgetCopy = (RFLayoutWidget)super.copy();

		for(RFWidget child : getSubwidgets()) {
			RFWidget childCopy = child.copy();
			childCopy.setParent(widgetCopy);
		}
		
		return widgetCopy;
	}
	
	/**
	 * Returns a new array, so loops over it are not disturbed if mChildList changes during the
	 * loop. With no list it returns an empty array, and every child loop in this class then does
	 * nothing.
	 */
	public RFWidget[] getSubwidgets() {
		if(mChildList == null) return new RFWidget[0];
		RFWidget[] array = new RFWidget[mChildList.size()];
		mChildList.toArray(array);
		return array;
	}
	
	
	@Override
	public void retainValue() {
		for(RFWidget child : getSubwidgets()) {
			child.retainValue();
		}
	}
	
	/**
	 * Wraps the current content view in an RFFrameView in the same parent. The view must be
	 * removed from its parent before the wrapper takes it, because an Android view can have only
	 * one parent. The wrapper is appended at the end of the parent's children.
	 */
	public void createFloatLayout() {
		ViewGroup parent = (ViewGroup)mView.getParent();
		if(parent != null) {
			parent.removeView(mView);
		}

		RFFrameView scrollView = new RFFrameView(this, mView.getContext());
		
		if(parent != null) {
			parent.addView(scrollView);
		}
			
		// The cast expects mView to still be the original RFLayout, so this swap is meant to
		// happen once. addSubview checks that the float layer is null before calling.
		mScrollingContentView = (RFLayout)mView;
		mView = scrollView;
		
		scrollView.addView(mScrollingContentView);
		// The float layer is added after the content and brought to front, so floating children
		// draw above the scrolling content.
		mFloatView = new RFFloatLayout(this, mView.getContext());
		scrollView.addView(mFloatView);		
		mFloatView.bringToFront();
	}
	
	/**
	 * Only createFloatLayout installs an RFFrameView, so this check and hasFloatLayout are true
	 * together, exactly when the float layer exists.
	 */
	public boolean hasFrameContainer() {
		return (mView instanceof RFFrameView); 
	}	

	public boolean hasFloatLayout() {
		return (mView instanceof RFFrameView); 
	}	

	/**
	 * Attaches the child's view to the float layer or to the scrolling layout; it does not touch
	 * mChildList. The first floating child creates the float layer lazily, and the new layer
	 * copies alpha 0 and the enabled state so it matches the widget. A nested layout widget adds
	 * its container, which is the wrapper if it has one. A child with no view is ignored.
	 */
	public void addSubview(RFWidget w) {
		if(w.hasView() == true) {
			if(w.isFloatPositioned()) {
				// add the child to the floating layer within this widget.
				if(getFloatLayout() == null) {
					createFloatLayout();
					
					if(mAlpha == 0) {
						RFWidget.applyAlphaToView(getFloatLayout(), 0);
					}
				
					getFloatLayout().setEnabled(getView().isEnabled());
				}
				
				if(w instanceof RFLayoutWidget) {
					getFloatLayout().addView(((RFLayoutWidget)w).getContainer());
				}
				else {
					getFloatLayout().addView(w.getView());
				}
			}
			else {
				if(w instanceof RFLayoutWidget) {
					getScrollingLayout().addView(((RFLayoutWidget)w).getContainer());
				}
				else {
					getScrollingLayout().addView(w.getView());
				}
			}		
			
			// A fully transparent widget makes each newly added child view transparent too.
			if(mAlpha == 0) {
				RFWidget.applyAlphaToView(w.getView(), 0);
			}
		}
	}
	
	/**
	 * Mirrors addSubview when detaching the view. A floating child expects the float layer to
	 * exist already, which addSubview guarantees. The child is removed from mChildList even when
	 * it has no view.
	 */
	public void removeSubview(RFWidget w) {
		
		if(w.hasView()) {
			if(w.isFloatPositioned()) {
				// remove the child from the floating layer within this widget.
				if(w instanceof RFLayoutWidget) {
					getFloatLayout().removeView(((RFLayoutWidget)w).getContainer());
				}
				else {
					getFloatLayout().removeView(w.getView());
				}
			}
			else {
				if(w instanceof RFLayoutWidget) {
					getScrollingLayout().removeView(((RFLayoutWidget)w).getContainer());
				}
				else {
					getScrollingLayout().removeView(w.getView());
				}
			}
		}
		mChildList.remove(w);
	}
	
	public static CGRect CGRectMake(float x, float y, float width, float height) {
		return new CGRect(x, y, width, height);
	}
	
	public static CGRect CGRectMake(double x, double y, double width, double height) {
		return new CGRect(x, y, width, height);
	}
	
	public static CGSize CGSizeMake(float width, float height) {
		return new CGSize(width, height);
	}
	
	public static CGSize CGSizeMake(double width, double height) {
		return new CGSize(width, height);
	}
	
	public View getView() {
		return mView;
	}
		
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		// Layout params go to the outermost view, so the wrapper receives them once it exists.
		getContainer().setLayoutParams(layoutParams);
	}
	
	public View getContainer() {
		return mView;
	}
	
	/**
	 * Expects mView, whether RFLayout or RFFrameView, to implement RFFrameAndBounds.
	 */
	public RFFrameAndBounds getContainerFrameAndBounds() {		
		return (RFFrameAndBounds)mView;
	}	

	public RFFloatLayout getFloatLayout() {
		return mFloatView;
	}	
	
	/**
	 * Does nothing until a float layer exists.
	 */
	public void setFloatLayoutFrame(CGRect frame) {
		if(mFloatView != null) {
			mFloatView.setFrame(frame);
		}
	}	

	/**
	 * All child placement, content size and scroll state go through this method, so callers never
	 * need to know whether the widget is wrapped.
	 */
	public RFLayout getScrollingLayout() {
		return (mScrollingContentView != null) ? mScrollingContentView : (RFLayout)mView;
	}	
	
	/**
	 * Returns the largest child bottom plus bottom margin, among visible non-floating views that
	 * have not opted out with include-in-parent-autosize; it returns 0 when no child counts.
	 * Example: bottoms 120 (margin 10) and 200 (margin 0) give 200.
	 */
	public int getContentsHeight() {
		int height = 0;
		
		for(RFWidget child : getSubwidgets()) {
			if(child.isFloatPositioned()) continue;
			
			View v = child.getView();
			
			if(v != null && 
					child.getBooleanProperty("include-in-parent-autosize", true) == true &&
					v.getVisibility() == View.VISIBLE && v.getBottom() + child.layoutInfo.getBottomMargin() > height) {
				height = v.getBottom() + child.layoutInfo.getBottomMargin();
			}
		}
		
		return height;
	}
	
	/**
	 * Same rule as getContentsHeight along the horizontal axis: right edge plus right margin, or 0
	 * when no child counts.
	 */
	public int getContentsWidth() {
		int width = 0;
		
		for(RFWidget child : getSubwidgets()) {
			if(child.isFloatPositioned()) continue;
			
			View v = child.getView();
			
			if(v != null && 
					child.getBooleanProperty("include-in-parent-autosize", true) == true &&
					v.getVisibility() == View.VISIBLE && v.getRight() + child.layoutInfo.getRightMargin() > width) {
				width = v.getRight() + child.layoutInfo.getRightMargin();
			}
		}
		
		return width;
	}
	
	/**
	 * Invalidates as well as requesting layout, so the outer view redraws even if its size does
	 * not change.
	 */
	public void requestLayout() {
		getView().requestLayout();
		getView().invalidate();
	}
	
	/**
	 * Resets the scroll of the outer view (the wrapper when present), then recurses so the whole
	 * subtree returns to its origin.
	 */
	public void resetScrollPosition() {
		mView.scrollTo(0, 0);

		for(RFWidget widget : getSubwidgets()) {
			widget.resetScrollPosition();
		}
	}
	
	/**
	 * Fetches this widget's background again when it has an image name, then recurses;
	 * recycleBitmap is the matching release pass.
	 */
	public void restoreBitmap() {		
		if(mBackgroundImageName != null) grabBackgroundBitmap(this, mBackgroundImageName);
		
		for(RFWidget widget : getSubwidgets()) {			
			widget.restoreBitmap();
		}
	}
	
	public void recycleBitmap() {
		recycleThisBitmap();
		
		for(RFWidget widget : getSubwidgets()) {
			widget.recycleBitmap();
		}
	}

	/**
	 * Unlike addSubview, this does not create the float layer or use a nested layout's container,
	 * so the float layer must already exist.
	 */
	public void addFloatSubview(RFWidget w) {
		if(w.hasView() == true) {
			getFloatLayout().addView(w.getView());
		}
	}
	
	public void setContentFrame(CGRect rect) {
		mContentFrame = rect;
	}
	
	/**
	 * Compares the view's current position in its parent with the given edges.
	 */
	public static boolean sameRect(View v, int left, int top, int right, int bottom) {
		return (v.getLeft() == left && v.getTop() == top &&
				v.getRight() == right && v.getBottom() == bottom);
	}
	
	/**
	 * True only when both width and height are the exact string "100%".
	 */
	public boolean fillsParent() {
    	String width, height;
    	
    	width = TagValue.findString("width", getTagValues());
    	height = TagValue.findString("height", getTagValues());
    	
    	return (width != null && height != null && width.equals("100%") && height.equals("100%"));
	}
	
	/**
	 * Pushes the computed frame onto the Android views. The outer view gets mFrame after
	 * sizeToDevice, the float layer covers the whole frame at 0,0 inside the wrapper, and the
	 * inner scrolling layout is placed at its contentOffset with its contentSize. Example: a
	 * converted frame of (10,20,100,50) becomes layout(10,20,110,70).
	 */
	public void applyLayout() {
		if(fNeedsLayout) {
			// first set the frames on both views to the calculated size.
			CGRect screenFrame = mFrame.sizeToDevice();
			
			int right = (int)(screenFrame.origin.x + screenFrame.size.width);
			int bottom = (int)(screenFrame.origin.y + screenFrame.size.height);
			
			Log.d(TAG, "RFLayoutWidget.applyLayout(scrollView) " + getId() + " " + mFrame.toString());

			if(getView() == null) Log.e(TAG, "WTF? object " + getId() + " has no view");
			
			getView().layout((int)screenFrame.origin.x, (int)screenFrame.origin.y, right, bottom);
			// The float layer is re-raised after each layout so it stays above the scrolling
			// content.
			if(hasFloatLayout()) {
				getFloatLayout().layout(0,0,(int)screenFrame.size.width, (int)screenFrame.size.height);
				getFloatLayout().bringToFront();
			}
			if(hasFrameContainer()) {
				CGRect contentRect = new CGRect(getScrollingLayout().contentOffset, getScrollingLayout().contentSize);
				CGRect contentScreenRect = contentRect.sizeToDevice();
				
				right = (int)(contentScreenRect.origin.x + contentScreenRect.size.width);
				bottom = (int)(contentScreenRect.origin.y + contentScreenRect.size.height);

				getScrollingLayout().layout((int)contentScreenRect.origin.x, (int)contentScreenRect.origin.y, right, bottom);
			}
		}
		
		// The children pass depends only on fChildrenNeedLayout, so children can be re-applied
		// even when this widget's own frame is unchanged.
		if(fChildrenNeedLayout) {
			forceLayoutChildren();
		}
	}
	
	/**
	 * Calls applyLayout on each child, which recurses through nested layout widgets.
	 */
	public void forceLayoutChildren() {
		for(RFWidget child : getSubwidgets()) {
			child.applyLayout();
		}
	}
	
	/**
	 * Refreshes this widget's own properties first, then each child's.
	 */
	public void refreshProperties() {
		
		super.refreshProperties();
		
		RFWidget[] children = getSubwidgets();
		
		for(RFWidget child : children) {
			child.refreshProperties();
		}
	}
	
	/**
	 * Takes the list produced by the superclass, overwrites the values of layout-flow and the two
	 * scroll tags in place, and returns only the entries it did not handle. If the orientation is
	 * neither value, the layout-flow entry keeps its old value but is still treated as handled.
	 */
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
		
		List<TagValue> propertiesInternal = super.getPropertiesInternal(tagValueList);
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
	
		for(int iProp = 0; iProp < propertiesInternal.size(); iProp++) {
			TagValue tagValue = propertiesInternal.get(iProp);
			
			if(tagValue.mTag.equals("layout-flow")) {
				if(mOrientation == LinearLayout.HORIZONTAL) {
					tagValue.mValue = "horizontal";
				}
				else if(mOrientation == LinearLayout.VERTICAL) {
					tagValue.mValue = "vertical";
				}
			}
			else if(tagValue.mTag.equals("enable-horizontal-scroll")) {
				tagValue.mValue = Utility.toYesNo(mEnableHorizontalScroll);
			}
			else if(tagValue.mTag.equals("enable-vertical-scroll")) {
				tagValue.mValue = Utility.toYesNo(mEnableVerticalScroll);
			}
			else {
				// if we didn't process the property, add it to the unprocessed list.
				unprocessedTagValues.add(tagValue);
			}
		}

		return unprocessedTagValues;
	}
	
	/**
	 * Consumes layout-flow and the two scroll tags and returns the rest for subclasses. An entry
	 * with a null value is dropped entirely, not even passed on. An unknown layout-flow value is
	 * consumed without changing the orientation. Example: layout-flow=horizontal sets HORIZONTAL;
	 * color=red is returned.
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, boolean fAddShortcodes, boolean fExecute) 
	throws RFShortcodeException {

		List<TagValue> list = super.setPropertiesInternal(tagValueList, fAddShortcodes, fExecute);
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		
		for(int iProp = 0; iProp < list.size(); iProp++) {
			TagValue tagValue = list.get(iProp);
			if(tagValue.mValue == null) continue;
			
			if(tagValue.mTag.equals("layout-flow")) {
				if(tagValue.mValue.equals("horizontal")) {
					mOrientation = LinearLayout.HORIZONTAL;
				}
				else if(tagValue.mValue.equals("vertical")) {
					mOrientation = LinearLayout.VERTICAL;
				}
			}
			else if(tagValue.mTag.equals("enable-horizontal-scroll")) {
				mEnableHorizontalScroll = Utility.getBoolean(tagValue.mValue);
			}
			else if(tagValue.mTag.equals("enable-vertical-scroll")) {
				mEnableVerticalScroll = Utility.getBoolean(tagValue.mValue);
			}
			else {
				unprocessedTagValues.add(tagValue);
			}
		}
		
		return unprocessedTagValues;
	}	
	
	/**
	 * An equal frame returns early, so repeated layout passes do not measure again. mBounds is the
	 * same rectangle moved to 0,0; for example, frame (50,40,300,200) gives bounds (0,0,300,200).
	 */
	public void setFrame(CGRect rect) {
		if(mFrame.equals(rect)) return;
		
		mFrame = new CGRect(rect);
		mBounds = mFrame.shift(-mFrame.origin.x, -mFrame.origin.y);
		
		CGRect contentBounds = mFrame.inset(layoutInfo.leftPadding, layoutInfo.topPadding, 
				layoutInfo.rightPadding, layoutInfo.bottomPadding);

		setPaddingFromFrame(mFrame, contentBounds);
		
		CGSize screenSize = mFrame.size.sizeToDevice();
		
		// OR-ing EXACTLY with the size builds the same spec as MeasureSpec.makeMeasureSpec for
		// sizes that fit its size bits. The int casts drop any fraction.
		int preferredWidthSpec = View.MeasureSpec.EXACTLY | ((int)screenSize.width);
		int preferredHeightSpec = View.MeasureSpec.EXACTLY | ((int)screenSize.height);
		
		mFrame.origin.sizeToDevice();
		
		// Measures the container at exactly the frame size, so getMeasuredWidth and
		// getMeasuredHeight in willScroll match the frame.
		getContainer().measure(preferredWidthSpec, preferredHeightSpec);
		
		Log.d(TAG, "setFrame " + getId() + "(" + mBounds.origin.x + ", " + mBounds.origin.y + ", " + mBounds.size.width + ", " + mBounds.size.height + ")");
	}
	
	/**
	 * Returns the union of the rectangles of the visible, non-floating child views that count
	 * toward autosize. Because it starts at 0,0, left and top never go above 0. Example:
	 * (20,30)-(120,80) and (0,100)-(50,300) give (0,0,120,300).
	 */
	public Rect getChildExtents() {
		Rect extents = new Rect(0,0,0,0);
		
		for(RFWidget childWidget : getSubwidgets()) {
			View v = childWidget.getView();
			
			if(v == null) continue;
			
			if(childWidget.isFloatPositioned()) continue;
			if(childWidget.getBooleanProperty("include-in-parent-autosize", true) == false) continue;
			if(childWidget.isHidden()) continue;
			
			if(v.getLeft() < extents.left) {
				extents.left = v.getLeft();
			}
			
			if(v.getTop() < extents.top) {
				extents.top = v.getTop();
			}
			
			if(v.getRight() > extents.right) {
				extents.right = v.getRight();
			}
			
			if(v.getBottom() > extents.bottom) {
				extents.bottom = v.getBottom();
			}
		}
		
		return extents;
	}
	
	@Override
	public void handleBounds(boolean fScrolledHorizontalBeforeStart, boolean fScrolledHorizontalPastEnd,
			boolean fScrolledVerticalBeforeStart, boolean fScrolledVerticalPastEnd) {		
	}
	
	/**
	 * Touch handling belongs to the inner scrolling layout, not the wrapper.
	 */
	public TouchInterceptor getTouchInterceptor() {
		return getScrollingLayout().getTouchInterceptor();
	}
	
	@Override
	public boolean canScroll() {
		// scrollEnabled is set by layoutWidgetContentsInRect according to whether the content
		// fits, so this also turns false when nothing overflows.
		return (mEnableVerticalScroll || mEnableHorizontalScroll) && getScrollingLayout().scrollEnabled == true;
	}
	
	/**
	 * Decides whether this container should take a drag of (deltaX, deltaY). It refuses when
	 * scrolling is off or the widget is hidden, and takes a zero drag. A drag along a disabled
	 * axis is refused, as is a positive drag at the top-left or a negative drag at the
	 * bottom-right of the child extents.
	 */
	public boolean willScroll(int deltaX, int deltaY) {
		
		if((mEnableVerticalScroll || mEnableHorizontalScroll) == false || getScrollingLayout().scrollEnabled == false) return false;
		if(mVisible == false) return false;
		
		// if the scroll would not move on either axis that WILL "scroll", even though this will be a no-op;
		// treat this as a true scroll
		if(deltaX == 0 && deltaY == 0) return true;
		
		// A purely vertical drag while vertical scrolling is disabled. The next check is the same
		// case for a purely horizontal drag.
		if(deltaX == 0 && mEnableVerticalScroll == false) {
			return false;
		}
		
		if(deltaY == 0 && mEnableHorizontalScroll == false) {
			return false;
		}
		
		int layoutScrollX = getScrollingLayout().getScrollX(), layoutScrollY = getScrollingLayout().getScrollY();
		
		// Both deltas are positive while already at the top-left, so there is nothing to move
		// toward.
		if(deltaY > 0 && layoutScrollY <= 0 && deltaX > 0 && layoutScrollX <= 0) {
			return false;
		}
		
		Rect childExtents = getChildExtents();

		if(deltaX < 0 && layoutScrollX + getContainer().getMeasuredWidth() >= childExtents.right &&
				deltaY < 0 && layoutScrollY + getContainer().getMeasuredHeight() >= childExtents.bottom) {
			return false;
		}

		// An axis dominates when its delta is more than twice the other. Each content scale is the
		// child extent divided by the view size on that axis.
		boolean deltaXDominant = (Math.abs(deltaX) > Math.abs(deltaY) * 2);
		boolean deltaYDominant = (Math.abs(deltaY) > Math.abs(deltaX) * 2);
		float widthContentScale = (float)(childExtents.right - childExtents.left) / getContainer().getWidth();
		float heightContentScale = (float)(childExtents.bottom - childExtents.top) / getContainer().getHeight();
		
		// the dominant scroll direction is opposite the dominant content direction
		if((deltaXDominant == true && widthContentScale < heightContentScale) ||
			(deltaYDominant == true && heightContentScale < widthContentScale)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Once wrapped, the float layer and the inner scrolling layout are separate views, so the
	 * enabled state is passed to them explicitly.
	 */
	public void setEnabled(boolean fEnabled) {
		super.setEnabled(fEnabled);
		
		if(hasFloatLayout()) {
			getFloatLayout().setEnabled(fEnabled);
			getScrollingLayout().setEnabled(fEnabled);
		}
	}	

	@Override
	public void applyVisibility(View v, boolean visible) {
		// The v argument is not used; visibility always applies to this widget's own view, and to
		// both layers when wrapped.
		super.applyVisibility(getView(), visible);
		
		if(hasFloatLayout()) {
			super.applyVisibility(getFloatLayout(), visible);
			super.applyVisibility(getScrollingLayout(), visible);
		}
	}	

	/**
	 * Returns the integer alpha from the outer view. The same alpha also goes to both layers when
	 * wrapped, and to each child that is not hidden.
	 */
	public int applyAlphaToView(float alpha) {
		int intAlpha = RFWidget.applyAlphaToView(getView(), alpha);
		if(hasFloatLayout()) {
			RFWidget.applyAlphaToView(getFloatLayout(), alpha);
			RFWidget.applyAlphaToView(getScrollingLayout(), alpha);
		}
		
		applyAlphaToChildren(alpha);
		
		return intAlpha;
	}
	
	public void applyAlphaToChildren(float alpha) {
		RFWidget[] subwidgets = getSubwidgets();
		
		for(RFWidget widget : subwidgets) {
			if(widget.isHidden() == false) {
				widget.applyAlphaToView(alpha);
			}
		}
	}	
	
	protected void setPaddingFromFrame(CGRect frame, CGRect contentBounds) {
		// now compute the padding values, which is difference between the content bounds and the frame on each side.
		contentBounds = contentBounds.sizeToDevice();
		frame = frame.sizeToDevice();
		
		float scaledPaddingLeft = contentBounds.origin.x - frame.origin.x;
		float scaledPaddingRight = (frame.origin.x + frame.size.width) - (contentBounds.origin.x + contentBounds.size.width);
		float scaledPaddingTop = contentBounds.origin.y - frame.origin.y;
		float scaledPaddingBottom = (frame.origin.y + frame.size.height) - (contentBounds.origin.y + contentBounds.size.height); 
	}	
	
	/**
	 * Resolves left and right margins against the layout width, and top and bottom against its
	 * height, with marginAll as the fallback. If a lookup throws, the exception is logged and any
	 * side not yet read keeps its initial value.
	 */
	public static RFWidgetPadding getMarginForWidget(RFWidget widget, CGSize layoutSize) {
		RFWidgetPadding margin = new RFWidgetPadding();
		
		try {
			margin.left = widget.settings.getSizeSetting("left-margin", layoutSize.width, marginAll);
			margin.right = widget.settings.getSizeSetting("right-margin", layoutSize.width, marginAll);
			margin.top = widget.settings.getSizeSetting("top-margin", layoutSize.height, marginAll);
			margin.bottom = widget.settings.getSizeSetting("bottom-margin", layoutSize.height, marginAll);
		}
		catch(Exception ex) {
			Utility.LogException(TAG, ex);
		}

		return margin;
	}
	
	/**
	 * Same resolution as getMarginForWidget for the padding settings, with paddingAll as the
	 * fallback.
	 */
	public static RFWidgetPadding getPaddingForWidget(RFWidget widget, CGSize layoutSize) {
		RFWidgetPadding padding = new RFWidgetPadding();
		
		try {
			padding.left = widget.settings.getSizeSetting("left-padding", layoutSize.width, paddingAll);
			padding.right = widget.settings.getSizeSetting("right-padding", layoutSize.width, paddingAll);
			padding.top = widget.settings.getSizeSetting("top-padding", layoutSize.height, paddingAll);
			padding.bottom = widget.settings.getSizeSetting("bottom-padding", layoutSize.height, paddingAll);
		}
		catch(Exception ex) {
			Utility.LogException(TAG, ex);
		}

		return padding;
	}
	
	/**
	 * The origin is replaced by the padding, not added to the outer origin, so the result is in
	 * the widget's own coordinates; the caller passes the widget's bounds. Example: bounds 200x100
	 * with 10 padding on each side give (10,10,180,80).
	 */
	public static CGRect getInternalLayoutRectForWidget(RFWidget widget, CGRect outerLayoutRect) {
		RFWidgetPadding padding = getPaddingForWidget(widget, outerLayoutRect.size);
		CGRect internalRect = new CGRect(outerLayoutRect);
		
		internalRect.origin.x = padding.left;
		internalRect.origin.y = padding.top;
		internalRect.size.width -= padding.left + padding.right;
		internalRect.size.height -= padding.top + padding.bottom;
				
		return internalRect;
	}
	
	/**
	 * A widget already laid out keeps its frame size. Both dimensions defined come from settings.
	 * Otherwise a hidden widget gets zero, and any undefined dimension is the child-driven
	 * preferred size plus padding. Example: width 200 defined, height undefined, top and bottom
	 * padding 5, preferred height 80 give (200,90).
	 */
	public static CGSize getWidgetSize(RFWidget widget, CGSize layoutSize) {
		CGSize returnSize;
		
		if(widget.fNeedsLayout == false) {
			returnSize = new CGSize(widget.getFrame().size);
		}
		else if(widget.layoutInfo.widthIsDefined() == true && widget.layoutInfo.heightIsDefined() == true) {
			returnSize = CGSizeMake(
				widget.settings.getSizeSetting("width", layoutSize.width, 0), 
				widget.settings.getSizeSetting("height", layoutSize.height, 0));
		}
		else {
			returnSize = new CGSize(CGSizeZero);
			
			if(widget.layoutInfo.isHidden() == false) {
				if(widget.layoutInfo.widthIsDefined() == true) {
					layoutSize.width = widget.settings.getSizeSetting("width", layoutSize.width, 0);
				}
				if(widget.layoutInfo.heightIsDefined() == true) {
					layoutSize.height = widget.settings.getSizeSetting("height", layoutSize.height, 0);
				}
				
				// layoutSize itself is changed and returned here, so callers pass a copy;
				// getWidgetFrame does.
				returnSize = layoutSize;
				
				if(widget.layoutInfo.widthIsDefined() == false || widget.layoutInfo.heightIsDefined() == false) {
					// if we have either width or height not defined at all for this widget, we
					// need to pass the size net of padding to the direct child widgets, and let
					// them tell us how big they are.
					RFWidgetPadding padding = getPaddingForWidget(widget, layoutSize);
					// The inner size is clamped at 0, so padding larger than the space never
					// passes a negative size to the children.
					CGSize internalSize = new CGSize(CGSizeMake(
							Math.max(0, layoutSize.width - padding.left - padding.right),
							Math.max(0, layoutSize.height - padding.top - padding.bottom)));
					
					CGSize preferredSize = new CGSize(widget.getPreferredSizeForLayoutSize(internalSize));
					
					if(widget.layoutInfo.widthIsDefined() == false) {
						returnSize.width = preferredSize.width + padding.left + padding.right;
					}
					if(widget.layoutInfo.heightIsDefined() == false) {
						returnSize.height = preferredSize.height + padding.top + padding.bottom;
					}
				}
			}
		}		
		
		return returnSize;
	}
	
	/**
	 * Explicit left or top positions apply only to absolute widgets. Center and middle ignore
	 * margins; right and bottom subtract the far margin; otherwise the near margin is added. The
	 * result is shifted by the rect origin and rounded. Example: rect (0,50,300,40) with a
	 * centered 100-wide widget and top margin 5 gives (100,55).
	 */
	public CGPoint getWidgetPosition(RFWidget widget, CGSize widgetSize, CGRect layoutRect) {
		CGPoint widgetPosition;
		
		if(widget.fNeedsLayout == false) {
			widgetPosition = new CGPoint(widget.getFrame().origin);
		}
		else {
			boolean absolutePositioned = widget.layoutInfo.isAbsolute();

			RFWidgetPadding margin = getMarginForWidget(widget, layoutRect.size);

			// by default, the position starts off as being equal to the beginning of the
			// layout area. The widget will modify this to shift the position based on its 
			// layout parameters.
			widgetPosition = new CGPoint(CGPointZero);
			
			if(widget.layoutInfo.leftPositionIsDefined() && absolutePositioned) {
				widgetPosition.x = widget.settings.getSizeSetting("left-position", layoutRect.size.width, 0);
			}
			else if(widget.layoutInfo.getHorizontalAlignment().equals("center")) {
				widgetPosition.x = (layoutRect.size.width - widgetSize.width) * 0.5f;
			} else if(widget.layoutInfo.getHorizontalAlignment().equals("right")) {
				widgetPosition.x = layoutRect.size.width - widgetSize.width - margin.right;
			} else {
				widgetPosition.x += margin.left;
			}
	
			if(widget.layoutInfo.topPositionIsDefined() && absolutePositioned) {
				widgetPosition.y = widget.settings.getSizeSetting("top-position", layoutRect.size.height, 0);
			}
			else if(widget.layoutInfo.getVerticalAlignment().equals("middle")) {
				widgetPosition.y = (layoutRect.size.height - widgetSize.height) * 0.5f;
			} else if(widget.layoutInfo.getVerticalAlignment().equals("bottom")) {
				widgetPosition.y = layoutRect.size.height - widgetSize.height - margin.bottom;
			} else {
				widgetPosition.y += margin.top;
			}
				
			widgetPosition.x += layoutRect.origin.x;
			widgetPosition.y += layoutRect.origin.y;
			
			widgetPosition.x = (float)Math.round(widgetPosition.x);
			widgetPosition.y = (float)Math.round(widgetPosition.y);
		}			
		return widgetPosition;
	}
	
	/**
	 * A fill flag stretches that dimension from the widget's position to the far edge of the rect,
	 * but only when the remainder is positive. Example: rect (0,0,300,500) with the widget at y
	 * 120 gives height 380. It changes the widgetSize passed in, which callers supply as a copy.
	 */
	public static CGSize calculateWidgetRemainingSize(RFWidget widget, CGRect rect, CGSize widgetSize, CGPoint widgetPosition) {
		CGSize finalSize;
		
		if(widget.fNeedsLayout == false) {
			finalSize = new CGSize(widget.getFrame().size);
		}
		else {
			finalSize = widgetSize;	
			
			if(widget.layoutInfo.fillRemainingHeight == true) {
				float remainingHeight = rect.size.height - widgetPosition.y + rect.origin.y;
				if(remainingHeight > 0) {
					finalSize.height = remainingHeight;
				}
			}

			if(widget.layoutInfo.fillRemainingWidth == true) {
				float remainingWidth = rect.size.width - widgetPosition.x + rect.origin.x;
				if(remainingWidth > 0) {
					finalSize.width = remainingWidth;
				}
			}
		}
		
		return finalSize;
	}
	
	/**
	 * Computes one child's frame at the current flow offset and returns it with the offset
	 * advanced past the child and its margins. Vertical flow and absolute children shift the rect
	 * down by the offset; horizontal flow shifts it right. Absolute children are given offset 0,
	 * and callers discard the offset they get back.
	 */
	public RFFrameWithOffset getWidgetFrame(RFWidget widget, CGRect layoutRect,
			float offset, float defaultFollowMargin, boolean fixOffset, boolean allowOffAxisAlignment) {
		
		CGSize widgetSize = new CGSize(CGSizeZero);
		CGPoint widgetPosition = new CGPoint(CGPointZero);
		RFFrameWithOffset rectAndOffset;
		
		RFWidgetPadding widgetMargin = getMarginForWidget(widget, layoutRect.size);
		
		if(isVertical() || widget.layoutInfo.isAbsolute()) {
			CGRect vertLayoutRect = new CGRect(CGRectMake(
					layoutRect.origin.x, layoutRect.origin.y + offset, 
					layoutRect.size.width, layoutRect.size.height));
			
			widgetSize = getWidgetSize(widget, new CGSize(vertLayoutRect.size));
			
			// With allowOffAxisAlignment false, as in the preferred-size pass, the rect narrows to
			// the widget so alignment cannot shift it; real layout keeps the full width so center
			// and right alignment work.
			if(allowOffAxisAlignment == false && widget.layoutInfo.isAbsolute() == false) {
				vertLayoutRect.size.width = widgetSize.width;
			}
			
			// if the widget can be of variable size in the offset dimension
			// (i.e. vertical offset for vertical layout, horizontal offset for horizontal layout),
			// reset the frame height to that revised by the getWidgetSize() call.
			if(fixOffset == false && widget.layoutInfo.isAbsolute() == false) {
				vertLayoutRect.size.height = widgetSize.height;
			}
	
			widgetPosition = getWidgetPosition(widget, new CGSize(widgetSize), new CGRect(vertLayoutRect));
	
			widgetSize = calculateWidgetRemainingSize(widget, new CGRect(layoutRect), new CGSize(widgetSize), new CGPoint(widgetPosition));
	
			// without an explicit bottom margin, follow the widget with the default spacing
			if(!widget.settings.settingExists("margin") && !widget.settings.settingExists("bottom-margin")) {
				widgetMargin.bottom = defaultFollowMargin;
			}
			
			// Example: offset 0, top margin 0, height 40 and the default spacing of 10 give a next
			// offset of 50. With fixOffset, the step is at least the slot height.
			if(fixOffset) {
				offset += widgetMargin.top + Math.max(layoutRect.size.height, widgetSize.height) + widgetMargin.bottom;
			}
			else {
				offset += widgetMargin.top + widgetSize.height + widgetMargin.bottom;
			}
		}
		else {			
			CGRect horizLayoutRect = new CGRect(CGRectMake(
					layoutRect.origin.x + offset, layoutRect.origin.y,
					((fixOffset || widget.layoutInfo.widthIsDefined()) ? layoutRect.size.width : FLT_MAX), layoutRect.size.height));

			widgetSize = getWidgetSize(widget, new CGSize(horizLayoutRect.size));
			
			if(allowOffAxisAlignment == false) {
				horizLayoutRect.size.height = widgetSize.height;
			}
			
			// if the widget can be of variable size in the offset dimension
			// (i.e. horizontal offset for horizontal layout)
			// reset the frame width to that revised by the getWidgetSize() call.
			if(fixOffset == false) {
				horizLayoutRect.size.width = widgetSize.width;
			}
			
			// A child that reports the unbounded width, for example by taking all of the FLT_MAX
			// rect, is pulled back to the real layout width.
			if(widgetSize.width >= FLT_MAX) {
				widgetSize.width = layoutRect.size.width;
				horizLayoutRect.size.width = layoutRect.size.width;
			}
						
			widgetPosition = getWidgetPosition(widget, new CGSize(widgetSize), new CGRect(horizLayoutRect));

			widgetSize = calculateWidgetRemainingSize(widget, new CGRect(layoutRect), new CGSize(widgetSize), new CGPoint(widgetPosition));
			
			// With fixOffset, an equal-width slot advances the flow by at least the slot width,
			// even when the child is narrower.
			if(fixOffset) {
				offset += widgetMargin.left + Math.max(layoutRect.size.width, widgetSize.width) + widgetMargin.right;
			}
			else {
				offset += widgetMargin.left + widgetSize.width + widgetMargin.right;
			}
		}
		
		rectAndOffset = new RFFrameWithOffset();
		// Rounding here means every frame stored by callers is in whole units.
		rectAndOffset.setFrame(CGRectMake(
				Math.round(widgetPosition.x), 
				Math.round(widgetPosition.y), 
				Math.round(widgetSize.width), 
				Math.round(widgetSize.height)));
		
		rectAndOffset.offset = offset;
		
		return rectAndOffset;
	}
	
	/**
	 * Dry-runs the child flow to measure this widget. It starts from the defined width and height,
	 * places the visible children with allowOffAxisAlignment false and grows the size to the far
	 * edges of children that can push the parent's bounds. No frames are assigned, and the result
	 * is rounded.
	 */
	public CGSize getPreferredSizeForLayoutSize(CGSize layoutSize) {
		CGSize returnSize = new CGSize(CGSizeZero);

		if(layoutInfo.widthIsDefined()) {
			returnSize.width = settings.getSizeSetting("width", layoutSize.width, 0);
		}
		if(layoutInfo.heightIsDefined()) {
			returnSize.height = settings.getSizeSetting("height", layoutSize.height, 0);
		}
		
		CGRect relativeLayoutRect = new CGRect(CGRectMake(
				0, 0, 
				layoutSize.width, layoutSize.height));

		RFWidgetPadding padding = getPaddingForWidget(this, layoutSize);
		
		// Absolute children are measured against the defined size plus padding; an undefined
		// dimension counts as 0 before padding is added.
		CGRect absoluteLayoutRect = new CGRect(CGRectMake(0, 0, 
				returnSize.width + padding.left + padding.right, 
				returnSize.height + padding.top + padding.bottom));
		
		float currentOffset = 0;
		// In a horizontal flow with a defined width, children without a width share whatever the
		// defined widths leave. Example: width 300, one child 100 wide and two unset children that
		// resolve to the fallback 0 give each unset child 100. A negative remainder is clamped to
		// 0.
		boolean processEqualHorizontalLayout = (!isVertical() && layoutInfo.widthIsDefined());
		int totalUnclaimedWidgets;
		float unclaimedWidth = relativeLayoutRect.size.width;
		float equalUnclaimedWidth = 0;
		
		if(processEqualHorizontalLayout) {
			totalUnclaimedWidgets = 0;			
			for(RFWidget widget : getSubwidgets()) {
				if(widget.layoutInfo.isHidden() == false && widget.layoutInfo.isAbsolute() == false) {
					if(widget.layoutInfo.widthIsDefined() == false) {
						totalUnclaimedWidgets++;
					}
					unclaimedWidth -= widget.settings.getSizeSetting("width", relativeLayoutRect.size.width, 0);
				}
			}
			
			if(totalUnclaimedWidgets > 0) {
				equalUnclaimedWidth = Math.max(0, unclaimedWidth / totalUnclaimedWidgets);
			}
		}
		
		for(RFWidget widget : getSubwidgets()) {			
			if(widget.layoutInfo.isHidden() == false) {

				CGRect widgetFrame;

				if(widget.layoutInfo.isAbsolute()) {
					RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, absoluteLayoutRect, 0, 0, false, false);
					widgetFrame = frameAndOffset.getFrame();
					float offset = frameAndOffset.offset;

					if(widget.layoutInfo.canPushBoundsOfParent()) {
						float newMaxX = CGRect.getMaxX(widgetFrame);
						float newMaxY = CGRect.getMaxY(widgetFrame);
						
					    returnSize.width = Math.max(newMaxX, returnSize.width);
					    returnSize.height = Math.max(newMaxY, returnSize.height);
					}
				}
				else {
					
					if(processEqualHorizontalLayout && widget.layoutInfo.widthIsDefined() == false) {
						
						CGRect ehLayoutRect = new CGRect(relativeLayoutRect);
						
						ehLayoutRect.size.width = equalUnclaimedWidth;
						
						RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, ehLayoutRect,
								currentOffset, DEFAULT_WIDGET_VERT_SPACING, true, false);
						
						widgetFrame = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}
					else {
						RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, relativeLayoutRect, 
							currentOffset, DEFAULT_WIDGET_VERT_SPACING, false, false);

						widgetFrame = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}
					
					if(widget.layoutInfo.canPushBoundsOfParent()) {
						float newMaxX = CGRect.getMaxX(widgetFrame);
						float newMaxY = CGRect.getMaxY(widgetFrame);
						
						returnSize.width = Math.max(newMaxX, returnSize.width);
						returnSize.height = Math.max(newMaxY, returnSize.height);
					}
				}
			}			
		}
		
		returnSize.width = (float)Math.round(returnSize.width);
		returnSize.height = (float)Math.round(returnSize.height);
		
		return returnSize;
	}
	
	public static boolean shouldIgnoreWidgetInLayout(RFWidget widget) {
		return widget.layoutInfo.isHidden();
	}
	
	/**
	 * Positions every child inside rect, the padded content area in this widget's coordinates;
	 * absolute children use the full bounds instead. Each visible child gets its frame and is laid
	 * out recursively. The farthest child edges then set the scrolling content size and decide
	 * whether scrolling stays on.
	 */
	public void layoutWidgetContentsInRect(CGRect rect) {
		
		if(fChildrenNeedLayout) {
			long beforeTime = System.currentTimeMillis();
			
			RFWidgetPadding padding = getPaddingForWidget(this, getBounds().size);
			CGRect relativeLayoutRect = new CGRect(rect);
			CGRect absoluteLayoutRect = new CGRect(getBounds());

			// The scroll offset is saved before the frame is reset so it can be restored if
			// scrolling stays enabled.
			CGPoint scrollViewOffset = new CGPoint(getScrollingLayout().contentOffset);
			
			getScrollingLayout().setFrame(absoluteLayoutRect);
			
			CGPoint maxPoint = new CGPoint(CGPointZero);
			
			float currentOffset = 0;
			
			// Right or bottom padding is added to the content size only when a flow child last
			// raised the farthest edge on that axis; an absolute child that raises it clears the
			// flag, since absolute children are placed against the full bounds.
			boolean addXPaddingToScroll = true, addYPaddingToScroll = true;
			
			boolean processEqualHorizontalLayout = (!isVertical() && layoutInfo.widthIsDefined());
			int totalUnclaimedWidgets;
			float unclaimedWidth = relativeLayoutRect.size.width;
			float equalUnclaimedWidth = 0;
			
			if(processEqualHorizontalLayout) {
				totalUnclaimedWidgets = 0;
				
				for(RFWidget widget : getSubwidgets()) {
					if(widget.layoutInfo.isHidden() == false && widget.layoutInfo.isAbsolute() == false) {
						if(widget.layoutInfo.widthIsDefined() == false) {
							totalUnclaimedWidgets++;
						}
						unclaimedWidth -= widget.settings.getSizeSetting("width", relativeLayoutRect.size.width, 0);
					}
				}
				
				if(totalUnclaimedWidgets > 0) {
					equalUnclaimedWidth = Math.max(0, unclaimedWidth / totalUnclaimedWidgets);
				}
			}
			
			int widgetIndex = -1;
			
			for(RFWidget widget : getSubwidgets()) {

				widgetIndex++;
				if(shouldIgnoreWidgetInLayout(widget)) continue;
				
				if(widget.layoutInfo.isAbsolute()) {
					
					RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, absoluteLayoutRect, 0, 0, false, true);

					widget.layoutInfo.layoutRect = frameAndOffset.getFrame();
					float offset = frameAndOffset.offset;

					
					if(widget.layoutInfo.canPushBoundsOfParent()) {
						float newMaxX = CGRect.getMaxX(widget.layoutInfo.layoutRect);
						float newMaxY = CGRect.getMaxY(widget.layoutInfo.layoutRect);
						
					    if(newMaxX > maxPoint.x) {
					    	addXPaddingToScroll = false;
					    }
					    
					    if(newMaxY > maxPoint.y) {
					    	addYPaddingToScroll = false;
					    }
					    
					    maxPoint.x = Math.max(newMaxX, maxPoint.x);
					    maxPoint.y = Math.max(newMaxY, maxPoint.y);
					}
				}
				else {
					
					if(processEqualHorizontalLayout && widget.layoutInfo.widthIsDefined() == false) {
						
						CGRect ehLayoutRect = new CGRect(relativeLayoutRect);
						
						ehLayoutRect.size.width = equalUnclaimedWidth;
						
						RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, ehLayoutRect,
								currentOffset, DEFAULT_WIDGET_VERT_SPACING, true, true);
						
						widget.layoutInfo.layoutRect = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}
					else {
						
						RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, relativeLayoutRect,
								currentOffset, DEFAULT_WIDGET_VERT_SPACING, false, true);
						
						widget.layoutInfo.layoutRect = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}
					
					if(widget.layoutInfo.canPushBoundsOfParent() && !widget.layoutInfo.isFloat()) {
						float newMaxX = CGRect.getMaxX(widget.layoutInfo.layoutRect);
						float newMaxY = CGRect.getMaxY(widget.layoutInfo.layoutRect);
						

					    if(newMaxX > maxPoint.x) {
					    	addXPaddingToScroll = true;
					    }
					    
					    if(newMaxY > maxPoint.y) {
					    	addYPaddingToScroll = true;
					    }
					    
						maxPoint.x = Math.max(newMaxX, maxPoint.x);
						maxPoint.y = Math.max(newMaxY, maxPoint.y);
					}
				}
				
				// A zero-size frame hides the child; otherwise its declared hidden state is
				// restored, so a child that regains size is shown again.
				if(widget.layoutInfo.layoutRect.size.width == 0 || widget.layoutInfo.layoutRect.size.height == 0) {
					widget.setHidden(true);
				}
				else {
					widget.setHidden(widget.layoutInfo.isHidden());
				}

				if(widget.isHidden() == false) {
					widget.setFrame(new CGRect(widget.layoutInfo.layoutRect));
					
					// Recurses with the child's own padded content rect, snapped to whole units by
					// CGRectIntegral.
					widget.layoutWidgetContentsInRect(CGRect.CGRectIntegral(getInternalLayoutRectForWidget(widget,
							new CGRect(widget.getBounds()))));

					widget.layoutInfo.hasSeenLayout = true;
				}
			}

			// An axis with scrolling disabled keeps the bounds size. Example: bounds 300 tall,
			// farthest bottom 480 from a flow child and bottom padding 10 give a content height of
			// 490. A farthest bottom of 250 gives 250 with no padding added.
			CGSize contentSize = new CGSize(getBounds().size); 
			
			if(mEnableVerticalScroll) {
				contentSize.height = maxPoint.y;
				if(addYPaddingToScroll && contentSize.height > getScrollingLayout().getBounds().size.height)
					contentSize.height += padding.bottom;
			}
			if(mEnableHorizontalScroll) {
				contentSize.width = maxPoint.x;
				if(addXPaddingToScroll && contentSize.width > getScrollingLayout().getBounds().size.width)
					contentSize.width += padding.right;
			}
			
			// The float layer covers at least the bounds and grows with the content, so floating
			// children can sit anywhere in the scrolled area.
			setFloatLayoutFrame(CGRectMake(0, 0,  
					Math.max(getBounds().size.width, contentSize.width), 
					Math.max(getBounds().size.height, contentSize.height)));
			
			getScrollingLayout().setContentSize(contentSize);
			
			// Without zoom, content that fits the container frame on both axes turns scrolling off
			// and resets the offset; otherwise the saved offset is restored.
			if(mEnableZoom == false &&
					!(getScrollingLayout().contentSize.width > 
						getContainerFrameAndBounds().getFrame().size.width) && 
					!(getScrollingLayout().contentSize.height > 
						getContainerFrameAndBounds().getFrame().size.height)) {
				getScrollingLayout().contentOffset = CGPointZero;
				getScrollingLayout().scrollEnabled = false;
			}
			else {
				getScrollingLayout().scrollEnabled = true;
				getScrollingLayout().contentOffset = scrollViewOffset;
			}
			
			long afterTime = System.currentTimeMillis();

			Log.d(LoadView.TAG_TIME, "layout (first pass) id = " + getId() + " " + (afterTime - beforeTime) + " msec");
		}
	}
	
	public GestureDetector getGestureDetector() {
		// This container supplies no gesture detector of its own.
		return null;
	}
}
