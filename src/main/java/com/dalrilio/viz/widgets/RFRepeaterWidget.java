/*
 * Shows a list of data rows as a scrolling grid of reused child widgets inside a RFRepeaterView,
 * fed by an RFAdapter built over an RFDataProvider. createWidgetAreas splits the declared children
 * into an optional header, an optional footer and the cell template. setPropertiesInternal reads
 * the sizing, orientation and behaviour tags, and setFrame turns item sizes into row height and
 * column width and places the footer after the filled rows or columns. A pool of reusable children
 * carries used flags: getReusableChild sets them, clearUsed resets them, and hideUnused hides
 * whatever was not claimed since the last reset. loadData builds the adapter on its first call,
 * and on later calls discards the pool and lays out again; either way it then fires the
 * "finished-loading-rows" actions.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.adapters.RFAdapter;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFRepeaterView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts both as a widget container and as a scrolling container; isVirtualContainer and canScroll
 * always return true.
 */
public class RFRepeaterWidget extends RFListDataWidget implements RFWidgetContainer, RFScrollingContainer {
	protected static final String TAG = "RFRepeaterWidget";

	protected RFAdapter mAdapter;
	/**
	 * Row height in layout units, or a percentage of the layout height when mItemHeightPercent is
	 * set; setNumRowsAndColumns turns it into device pixels.
	 */
	protected int mItemHeight;
	protected boolean mItemHeightPercent;
	protected int mActualItemHeight;
	/**
	 * Column width in layout units, or a percentage of the layout width when mItemWidthPercent is
	 * set, converted the same way as the height.
	 */
	protected int mItemWidth;
	protected boolean mItemWidthPercent;
	protected int mActualItemWidth;
	/**
	 * Index of the top row, written by the "top-row-index" tag and by setTopRowIndex, and reported
	 * as both the current page and the first visible position.
	 */
	protected int mTopRowIndex;
	protected boolean mfEnablePaging;

	protected final String DATA_ROW_TAG = "data:row";
	protected final String DATA_ROW_INDEX_TAG = "data:row-index()";
		
	protected RFRepeaterView mRepeaterView;
	/**
	 * Made by createWidgetAreas, realized into the repeater view by realizeView and placed by
	 * setFrame and applyLayout; null when no child asked for this area, and the same holds for the
	 * footer.
	 */
	protected RFLayoutWidget mHeader;

	protected RFLayoutWidget mFooter;

	protected boolean mfAutoLoad;

	protected int mSeparatorColor;

	protected boolean mHighlightRowOnTouch;
	
	/**
	 * Pool of child widgets that the repeater view reuses for rows; each is keyed by its child
	 * index and carries a used flag.
	 */
	protected List<RFWidget> mReusableChildList;	
	
	/**
	 * Defaults are a fixed row height of 75 units and a column width of 100%; createView runs here
	 * only when fAssignTagValues is true, and otherwise realizeView creates the view later.
	 */
	public RFRepeaterWidget(Activity activity, boolean fAssignTagValues, String widgetName, List<RFObject> objectList) {
		super(activity, widgetName, objectList);
		mItemHeight = 75;
		mItemHeightPercent = false;
		mActualItemHeight = 0;
		mItemWidth = 100;
		mItemWidthPercent = true;
		mActualItemWidth = 0;
		mRepeaterView = null;
		mTopRowIndex = 0;
		mfEnablePaging = false;
		mHeader = null;
		mFooter = null;
		mfAutoLoad = true;
		mSeparatorColor = 0;
		mHighlightRowOnTouch = false;
		
		if (fAssignTagValues) {
			createView(activity);
		}
		
		// Set after createView; execute refreshes the ancestors itself after rows load outside
		// view parsing.
		mNotifyParentOfLayoutChanges = false;
		
		// The pool starts empty, is filled through addReusableChild and is emptied by loadData on
		// a reload.
		mReusableChildList = new ArrayList<RFWidget>();
	}

	@Override
	public void createView(Context context) {
		// Each call replaces the view with a fresh RFRepeaterView in vertical orientation; the
		// "orientation" tag can switch it later.
		mView = new RFRepeaterView(this, context);
		// 1 = vertical
		((RFRepeaterView)mView).setOrientation(LinearLayout.VERTICAL);
	}
	
	@Override
	public void realizeView(Context context, List<RFObject> objectList) {
		// The view is rebuilt before properties are applied because setPropertiesInternal casts
		// mView to RFRepeaterView and stops its fling.
		createView(context);
		
		setProperties(getTagValues(), true, false);
		// Locked on the list itself, so this add does not interleave with other code that
		// synchronizes on the same list.
		synchronized(objectList) {
			objectList.add(this);
		}
		setOnTouchListener(objectList);

		RFRepeaterView repeaterView = (RFRepeaterView)mView;
		// Header and footer are realized against this widget's own activity and object list, not
		// the parameter list, and their views are added to the repeater view with the header
		// first.
		if (mHeader != null) {
			mHeader.realizeView(mActivity, mObjectList);
			repeaterView.addMyView(mHeader.getView());
		}
		if (mFooter != null) {
			mFooter.realizeView(mActivity, mObjectList);
			repeaterView.addMyView(mFooter.getView());
		}
	}
	
	/**
	 * The child is added even when a pooled child already has the same index; that case is only
	 * logged.
	 */
	public void addReusableChild(RFWidget rfWidget) {
		Iterator iter = mReusableChildList.iterator();
		while (iter.hasNext()) {
			RFWidget candidate = (RFWidget)iter.next();
			if (candidate.getChildIndex() == rfWidget.getChildIndex()) {
				Log.e(TAG, "this isn't supposed to happen, we're adding a child to a repeater list with an existing index");
			}
		}
		mReusableChildList.add(rfWidget);
	}
	
	/**
	 * Returns the pooled child for index and marks it used, or null when the pool is empty or
	 * nothing fits. With no unused exact match it recycles from the far end of the unused
	 * children: with unused indexes 3 to 7, a request for 2 returns child 7 and a request for 8
	 * returns child 3, while a request for 5 whose child is already used gets null.
	 */
	public RFWidget getReusableChild(int index, int indexStart) {
		if (mReusableChildList.isEmpty()) return null;
		
		RFWidget foundWidget = null;
		RFWidget minChild = null;
		RFWidget maxChild = null;
		Iterator iter = mReusableChildList.iterator();
		while (iter.hasNext()) {
			RFWidget widget = (RFWidget)iter.next();
			
			if (widget.getChildIndex() == index) {
				if (!widget.getUsed()) {
					widget.setUsed(true);
					foundWidget = widget;
					break;
				}
				else {
					Log.e(TAG, "child " + index + " already used");
				}
			}

			// Only unused children can become the min or max candidate; the scan stops early on an
			// unused exact match, and the candidates are then ignored.
			if (minChild == null || (widget.getChildIndex() < minChild.getChildIndex())) {
				if (!widget.getUsed()) minChild = widget;
			}
			if (maxChild == null || (widget.getChildIndex() > maxChild.getChildIndex())) {
				if (!widget.getUsed()) maxChild = widget;
			}
		}
		
		// Recycling happens only when the request lies outside the range of unused indexes, as
		// when scrolling past either end; a request inside that range with no unused exact match
		// returns null.
		if (foundWidget == null && minChild != null && maxChild != null) {
			// no exact index match, let's see if we can recycle a view
			
			if (index < minChild.getChildIndex() && !maxChild.getUsed()) {
				maxChild.setUsed(true);
				foundWidget = maxChild;
				Log.d(TAG, "id = " + getId() + " index = " + index + " recycling view index " + maxChild.getChildIndex());
			}
			else if (index > maxChild.getChildIndex() && !minChild.getUsed()) {
				minChild.setUsed(true);
				foundWidget = minChild;
				Log.d(TAG, "id = " + getId() + " index = " + index + " recycling view index " + minChild.getChildIndex());
			}			
		}

		return foundWidget;
	}
	
	/**
	 * Resets the used flag of every pooled child, so the next round of getReusableChild calls can
	 * claim them again.
	 */
	public void clearUsed() {
		Iterator iter = mReusableChildList.iterator();
		while (iter.hasNext()) {
			RFWidget child = (RFWidget)iter.next();
			
			child.setUsed(false);
		}
	}
	
	/**
	 * Hides with View.GONE each pooled child not claimed since the last clearUsed; this method
	 * leaves the visibility of claimed children as it is.
	 */
	public void hideUnused() {
		Iterator iter = mReusableChildList.iterator();
		while (iter.hasNext()) {
			RFWidget child = (RFWidget)iter.next();
			
			if (!child.getUsed()) {
				child.getView().setVisibility(View.GONE);
			}
		}
	}
	
	public int getSeparatorColor() {
		return mSeparatorColor;
	}
	
	public boolean getHighlightRowOnTouch() {
		return mHighlightRowOnTouch;
	}
	
	public void setHeader(RFLayoutWidget rfLayoutWidget) {
		mHeader = rfLayoutWidget;
	}
	
	public RFWidget getHeader() {
		return mHeader;
	}
	
	public void setFooter(RFLayoutWidget rfLayoutWidget) {
		mFooter = rfLayoutWidget;
	}
	
	public RFWidget getFooter() {
		return mFooter;
	}
	
	public int getItemHeight() {
		return mItemHeight;
	}
	public boolean getItemHeightPercent() {
		return mItemHeightPercent;
	}

	public int getItemWidth() {
		return mItemWidth;
	}
	
	/**
	 * 0 until loadData has created the adapter.
	 */
	public int getCount() {
		return (mAdapter != null ? mAdapter.getCount() : 0);
	}
	
	public boolean getItemWidthPercent() {
		return mItemWidthPercent;
	}
	
	@Override
	public boolean isVirtualContainer() {
		return true;
	}
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		// The base class handles its own tags first and passes on the ones it did not use; this
		// method returns only those it did not use either, so an override can continue the chain.
		tagValueList = super.setPropertiesInternal(tagValueList, fAddShortcodes, fExecute);
		
		RFRepeaterView repeaterView = (RFRepeaterView)mView;
		// Any fling in progress is stopped before the new values change sizes or scroll position.
		repeaterView.stopFling();
		
		List<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		
		for (int iProp=0; iProp < tagValueList.size(); ++iProp) {
			TagValue tagValue = tagValueList.get(iProp);
			// Tags with a null value are dropped here and are not returned as unprocessed.
			if (tagValue.mValue != null) {
				if (tagValue.mTag.equals("row-index")) {
					// Integer.parseInt throws NumberFormatException on a non-integer value, which
					// leaves the rest of the list unprocessed.
					mSelectedItem = Integer.parseInt(tagValue.mValue);
				}
				else if (tagValue.mTag.equals("top-row-index")) {
					mTopRowIndex = Integer.parseInt(tagValue.mValue);
					// The scroll to the new top row is deferred in the view, not done now;
					// retainValue writes this tag so a restored widget comes back to the same row.
					repeaterView.deferScroll(true);
				}
				else if (tagValue.mTag.equals("fade-rows")) {
					boolean fade = Utility.getBoolean(tagValue.mValue);
					repeaterView.setVerticalFadingEdgeEnabled(fade);
				}
				else if (tagValue.mTag.equals("auto-load")) {
					mfAutoLoad = Utility.getBoolean(tagValue.mValue);
				}
				else if (tagValue.mTag.equals("separator-color")) {
					mSeparatorColor = Utility.getColorHexValue(tagValue.mValue);
				}
				else if (tagValue.mTag.equals("highlight-row-on-touch")) {
					mHighlightRowOnTouch = Utility.getBoolean(tagValue.mValue);
				}
				else if (tagValue.mTag.equals("orientation")) {
					// Values other than "horizontal" and "vertical" leave the orientation as it
					// was.
					if (tagValue.mValue.equals("horizontal")) {
						repeaterView.setOrientation(LinearLayout.HORIZONTAL);
					}
					else if (tagValue.mValue.equals("vertical")) {
						repeaterView.setOrientation(LinearLayout.VERTICAL);
					}
				}
				else if (tagValue.mTag.equals("item-height")) {
				
					// "50%" stores 50 with the percent flag set; a plain value such as "75.9" is
					// parsed as a float and truncated to 75 with the flag cleared.
					if (StringUtil.isPercentage(tagValue.mValue)){
						mItemHeight = Utility.getPercentageValue(tagValue.mValue);
						mItemHeightPercent = true;
					}
					else {
						mItemHeight = (int)Float.parseFloat(tagValue.mValue);
						mItemHeightPercent = false;
					}
				}
				else if (tagValue.mTag.equals("item-width")) {
					if (StringUtil.isPercentage(tagValue.mValue)){
						mItemWidth = Utility.getPercentageValue(tagValue.mValue);
						mItemWidthPercent = true;
					}
					else {
						mItemWidth = (int)Float.parseFloat(tagValue.mValue);
						mItemWidthPercent = false;
					}
				}
				else if (tagValue.mTag.equals("enable-paging")) {
					mfEnablePaging = true;
				}
				else {
					unprocessedTagValues.add(tagValue);
				}
			}
		}
		return unprocessedTagValues;
	}
	
	@Override
	public void applyVisibility(View v, boolean visible) {
		// The passed view is ignored in favour of the repeater's own; the same visibility then
		// goes as a "visible" yes/no tag to every subwidget, header and footer included, and
		// shortcode failures are logged, not rethrown.
		super.applyVisibility(getView(), visible);
		TagValue tagValue = new TagValue("visible", Utility.toYesNo(visible));
		try {
			applyPropertyToChildren(tagValue);
		} catch (RFShortcodeException rfsex) {
			Utility.LogException(TAG, rfsex);
		} 
	}
	
	public int applyAlphaToView(float alpha) {	
		return RFWidget.applyAlphaToView(getView(), alpha);
	}	
	
	/**
	 * Wraps the tag in a one-element list and applies it, with shortcodes added and executed, to
	 * each entry of getSubwidgets, so the header and footer receive it too.
	 */
	public void applyPropertyToChildren(TagValue tagValue) throws RFShortcodeException {
		List<TagValue>tagValueList = new ArrayList<TagValue>(1);
		tagValueList.add(tagValue);
		
		RFWidget subwidgets[] = getSubwidgets();
		for (RFWidget widget : subwidgets) {
			widget.setProperties(tagValueList, true, true);
		}
	}
		
	public RFAdapter getAdapter() {
		return mAdapter;
	}
	
	public void clearCache(String dataRowPath) {
		if (mAdapter != null && mAdapter.getProvider() != null) {
			mAdapter.getProvider().clearCache(mRowDataPath);
		}
	}
	
	// RFScrollingContainer
	public boolean isPageScrolling() {
		return mfEnablePaging;
	}
	
	public int getOrientation() {
		return ((RFRepeaterView)mView).getOrientation();
	}
	
	/**
	 * One page is one row height for a vertical repeater and one column width otherwise, both in
	 * the device pixels set by setNumRowsAndColumns.
	 */
	public int getPageSize() {
		RFRepeaterView repeaterView = (RFRepeaterView)mView;
		return (repeaterView.getOrientation() == LinearLayout.VERTICAL ? repeaterView.getRowHeight() : repeaterView.getColumnWidth());
	}
	
	/**
	 * Pages are counted in rows, so the page index is the top row index.
	 */
	public int getCurrentPageIndex() {
		return mTopRowIndex;
	}
	
	/**
	 * The first successful call builds the adapter from the provider whose id is getRowDataId and
	 * attaches it to the view; later calls keep that adapter and rebuild the rows instead.
	 */
	public void loadData(List<RFObject> objectList) {
		RFRepeaterView repeaterView = (RFRepeaterView)mView;
		
		if (mAdapter == null) {
			RFDataProvider provider = (RFDataProvider)RFObject.findObjectById(objectList, getRowDataId(), RFDataProvider.class);
			if (provider == null) {
				// With no provider no adapter is made, so getCount stays 0 and the next call
				// searches again; the "finished-loading-rows" actions still fire.
				Log.e(TAG, "repeater provider not found with id " + getRowDataId());
			}
			else {
				mAdapter = new RFAdapter(this, provider, objectList);
				repeaterView.setAdapter(mAdapter);
				// Outside view parsing, every child index is reset to -1 before a forced layout at
				// the view's current measured size assigns rows.
				if (!LoadView.inParseView()) {
					for (RFWidget child : getSubwidgets()) {
						child.setChildIndex(-1);
					}
					Log.d(TAG, "refreshing repeater size = " + repeaterView.getMeasuredWidth() + ", " + repeaterView.getMeasuredHeight());
					repeaterView.layoutChildren(repeaterView.getMeasuredWidth(), repeaterView.getMeasuredHeight(), RFRepeaterView.FORCE_LAYOUT, RFRepeaterView.FORCE_LAYOUT);
				}
			}
		}
		else {
			// Reload path: each pooled child is detached from the view without a layout request,
			// has its bitmap recycled and is removed with its descendants from the object list;
			// the pool is then emptied, so the forced layout in notifyDataSetChanged cannot reuse
			// any of them.
			Iterator iter = mReusableChildList.iterator();
			while (iter.hasNext()) {
				RFWidget child = (RFWidget)iter.next();

				child.setChildIndex(-1);
				((RFRepeaterView)mView).removeViewInLayout(child.getView());
				child.recycleBitmap();
				child.removeFromObjectListRecursively(objectList);
			}
			mReusableChildList.clear();
			notifyDataSetChanged();
			repeaterView.invalidate();
		}
		
		// Runs after both paths, including when no provider was found.
		executeMatchingActions("finished-loading-rows", mObjectList);
	}	
	
	public boolean execute(RFObject callerObject, List<RFObject> objectList) throws Exception {
		RFRepeaterView mView = (RFRepeaterView)this.mView;
		
		// With "auto-load" off, rows load only through the "load-rows" function.
		if (mfAutoLoad) loadData(objectList);

		// A load can change the content size, so outside view parsing the ancestors are refreshed
		// to pick it up.
		if (!LoadView.inParseView()) {
			// the repeater contents have changed, which can change the sizing of the ancestors
			refreshAncestorList(null);
		}
		
		// Always reports success.
		return true;
	}	
	
	public boolean applyFunction(String functionName, RFPropertiesImpl properties, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception {
		boolean fExecutedFunction = false;
		// Functions the base class handles take priority; names neither side knows return false so
		// the caller can look elsewhere.
		if (super.applyFunction(functionName, properties, objectList)) {
			fExecutedFunction = true;
		}
		else {
			Log.d(TAG, "applying function " + functionName + " to " + getId());
			
			if (functionName.equals("goto-row")) {
				// A missing "row-index" property scrolls to row 0; a non-integer value throws
				// NumberFormatException.
				int position = Integer.parseInt(properties.getStringProperty("row-index","0"));
				((RFRepeaterView)mView).scrollToRow(position);
				fExecutedFunction = true;
			}
			else if (functionName.equals("load-rows")) {
				loadData(objectList);
				fExecutedFunction = true;
			}
			else return false;
		}
		
		return fExecutedFunction;
	}
	
	@Override
	public boolean canScroll() {
		return true;
	}
	
	@Override
	public boolean willScroll(int deltaX, int deltaY) {
		return ((RFRepeaterView)mView).willScroll(deltaX, deltaY);
	}
			
	
	@Override
	public void applyLayout() {
		// The repeater's own frame is converted to device pixels and applied only when layout is
		// needed and the frame has changed; origin (10, 20) with size 100 × 50 gives layout(10,
		// 20, 110, 70).
		if (fNeedsLayout) {
			if (hasLayoutChanged(getView())) {
				CGRect deviceFrame = mFrame.sizeToDevice();
				Log.d(TAG, "applyLayout virtual " + getId() + " " + mFrame.toString());
				Log.d(TAG, "applyLayout device " + getId() + " " + deviceFrame.toString());
				
				int right = (int)(deviceFrame.origin.x + deviceFrame.size.width);
				int bottom = (int)(deviceFrame.origin.y + deviceFrame.size.height);
				getView().layout((int)deviceFrame.origin.x, (int)deviceFrame.origin.y, right, bottom);
			}
		}
		
		if (fChildrenNeedLayout) {
			// The header sits at the padding's top left corner at its measured size, so a measure
			// pass must have run on it first.
			if (mHeader != null) {
				int headerHeight = mHeader.getView().getMeasuredHeight();
				int headerWidth = mHeader.getView().getMeasuredWidth();
	
				mHeader.getView().layout(getView().getPaddingLeft(), 
											   getView().getPaddingTop(), 
											   getView().getPaddingLeft() + headerWidth, 
											   getView().getPaddingTop() + headerHeight);
			}
			
			if (mFooter != null) {
				layoutFooter();
			}
			
			RFRepeaterView repeaterView = ((RFRepeaterView)mView);
			// The row cells are then laid out by the view with a forced layout at the repeater's
			// measured size.
			repeaterView.layoutChildren(repeaterView.getMeasuredWidth(), repeaterView.getMeasuredHeight(), RFRepeaterView.FORCE_LAYOUT, RFRepeaterView.FORCE_LAYOUT);			
		}
	}
	
	/**
	 * Uses the footer frame from setFrame, whose origin there is computed after the last filled
	 * row or column, converted to device pixels.
	 */
	public void layoutFooter() {
		CGRect footerDeviceFrame = mFooter.getFrame().sizeToDevice();
		
		int right = (int)(footerDeviceFrame.origin.x + footerDeviceFrame.size.width);
		int bottom = (int)(footerDeviceFrame.origin.y + footerDeviceFrame.size.height);
		mFooter.getView().layout((int)footerDeviceFrame.origin.x, 
							  		   (int)footerDeviceFrame.origin.y,
							  		   right, 
							  		   bottom);    		
	}
	
	
	/**
	 * Sets the padding from layoutInfo, measures the view exactly at the requested size plus that
	 * padding, and returns the measured size converted back from device units.
	 */
	@Override
    public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize) {
		if (mView == null) Log.d(TAG, "WTF?");
		
		CGSize ulPadding = new CGSize(layoutInfo.leftPadding, layoutInfo.topPadding);
		CGSize ulPaddingDevice = ulPadding.sizeToDevice();
		CGSize lrPadding = new CGSize(layoutInfo.rightPadding, layoutInfo.bottomPadding);
		CGSize lrPaddingDevice = lrPadding.sizeToDevice();
		mView.setPadding((int)ulPaddingDevice.width, (int)ulPaddingDevice.height, (int)lrPaddingDevice.width, (int)lrPaddingDevice.height);
	
		CGSize requestedScreenSize = requestedSize.sizeToDevice();
		// MeasureSpec.EXACTLY is ORed with the pixel size, so the size has to fit the spec's size
		// bits; a 300 px request with 10 px padding on each side gives EXACTLY | 320.
		int preferredWidthSpec = View.MeasureSpec.EXACTLY | ((int)(requestedScreenSize.width + ulPaddingDevice.width + lrPaddingDevice.width));
		int preferredHeightSpec = View.MeasureSpec.EXACTLY | ((int)(requestedScreenSize.height + ulPaddingDevice.height + lrPaddingDevice.height));

		mView.measure(preferredWidthSpec, preferredHeightSpec);

		Log.d(TAG, "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() + ")");
		CGSize deviceSize= new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight());
		return deviceSize.sizeFromDevice();
	}
	
	// RFWidget.setFrame
	public void setFrame(CGRect rect) {
		// stop any fling in progress when the frame changes
		if (!mFrame.equals(rect))
			((RFRepeaterView)mView).stopFling();
		// Delegates without forcing, so an unchanged frame skips the base frame update but still
		// lays out the pooled children again.
		setFrame(rect, false);
	}

	/**
	 * Turns item sizes into device-pixel row height and column width; a 50% item width in a layout
	 * rect 320 units wide gives 160 units before widthToDevice, while a fixed width is used as
	 * given.
	 */
	public void setNumRowsAndColumns(CGRect layoutRect) {
		RFRepeaterView repeaterView = (RFRepeaterView)mView;		
		
		float itemWidth = 0.0f;
		if (getItemWidthPercent()) {
		    itemWidth = ((layoutRect.size.width * getItemWidth()) / 100.0f);
		}
		else {
			itemWidth = getItemWidth();
		}
		
		float itemHeight = 0.0f;
		if (getItemHeightPercent()) {
			itemHeight = ((layoutRect.size.height * getItemHeight()) / 100.0f);
		}
		else {
		    itemHeight =  getItemHeight();
		}

		
		repeaterView.setRowHeight((int)CGSize.heightToDevice(itemHeight));
		repeaterView.setColumnWidth((int)CGSize.widthToDevice(itemWidth));
	}
	
	/**
	 * The base frame is updated only when forced or changed; header, row size and footer are
	 * recomputed then or when children need layout, and the pooled children are laid out on every
	 * call.
	 */
	public void setFrame(CGRect rect, boolean fForce) {
		boolean fLayout = false;
		if (fForce || !mFrame.equals(rect)) {
			super.setFrame(rect);
			fLayout = true;
		}
		
		if (fLayout || fChildrenNeedLayout) {
			CGRect layoutRect = RFLayoutWidget.getInternalLayoutRectForWidget(this, rect);
			// The origin is zeroed so header, footer and cells are placed relative to the
			// repeater, not to its parent.
			layoutRect.origin = new CGPoint(0,0);
			
			// The header is sized to its content first because the footer position below adds the
			// header's measured height or width.
			if (mHeader != null) {
				mHeader.layoutWidgetContentsInRect(layoutRect);
				CGSize  contentSize = mHeader.getScrollingLayout().contentSize;
				mHeader.setFrame(new CGRect(0, 0, contentSize.width, contentSize.height));
			}
			
			// Row height and column width must be set before the footer is placed, since its
			// offset multiplies them.
			setNumRowsAndColumns(layoutRect);
			
			if (mFooter != null) {
				RFRepeaterView repeaterView = (RFRepeaterView)mView;				
				mFooter.layoutWidgetContentsInRect(layoutRect);
				CGSize  contentSize = mFooter.getScrollingLayout().contentSize;
				mFooter.setFrame(new CGRect(0, 0, contentSize.width, contentSize.height));
				
				int footerHeight = mFooter.getView().getMeasuredHeight();
				int footerWidth = mFooter.getView().getMeasuredWidth();
	
				int count = 0;
				if (mAdapter != null) count = mAdapter.getCount();
				
				// A horizontal repeater: the footer sits after the header width plus the
				// filled columns. Integer division counts only whole columns.
				if (repeaterView.getOrientation() == LinearLayout.HORIZONTAL) {
					int numRows = repeaterView.getNumRows();
					
					int numColumns = 0;
					if (numRows > 0) {
						numColumns = count / numRows;
					}
					
					int headerWidth = 0;
					if (mHeader != null) headerWidth += mHeader.getView().getMeasuredWidth();
					
					int xpos = headerWidth + (numColumns * repeaterView.getColumnWidth());
					// The device-pixel position is converted back with sizeFromDevice because
					// frames are kept in layout units.
					mFooter.getFrame().origin = new CGPoint(xpos + repeaterView.getPaddingLeft(), getView().getPaddingTop()).sizeFromDevice();
				}
				else {
					int numColumns = repeaterView.getNumColumns();
					
					int numRows = 0;
					if (numColumns > 0) {
						// With 10 items and 3 columns this gives 3 full rows, so a 40 px header
						// and 75 px rows put the footer at ypos 40 + 225 = 265, plus the top
						// padding.
						numRows = count / numColumns;
					}
					
					int headerHeight = 0;
					if (mHeader != null) headerHeight += mHeader.getView().getMeasuredHeight();
					
					int ypos = headerHeight + (numRows * repeaterView.getRowHeight());
					mFooter.getFrame().origin = new CGPoint(repeaterView.getPaddingLeft(), getView().getPaddingTop() + ypos).sizeFromDevice();
				}
			}
		}

		final RFRepeaterView repeaterView = (RFRepeaterView)mView;
		// Each pooled child is laid out in one column width by one row height, converted from
		// device pixels, with CGRectIntegral rounding its internal rect to whole units.
		Iterator iterChild = mReusableChildList.iterator();
		while (iterChild.hasNext()) {
			RFWidget child = (RFWidget)iterChild.next();
			CGRect bounds = new CGRect(0.0, 0.0, CGSize.widthFromDevice(repeaterView.getColumnWidth()), CGSize.heightFromDevice(repeaterView.getRowHeight()));				
			child.layoutWidgetContentsInRect(CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget(child, bounds)));
		}
	}

	/**
	 * Resets the adapter's count when there is an adapter, then forces a layout and a redraw at
	 * the view's current measured size.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.resetCount();
		}
		RFRepeaterView rfRepeaterView = (RFRepeaterView)mView;
		rfRepeaterView.layoutChildren(rfRepeaterView.getMeasuredWidth(), rfRepeaterView.getMeasuredHeight(), RFRepeaterView.FORCE_LAYOUT, RFRepeaterView.FORCE_LAYOUT);
		
		rfRepeaterView.invalidate();
	}
	
	/**
	 * A vertical repeater is as wide as its view; a horizontal one spans its columns plus the
	 * header and footer widths, and is 0 wide with no adapter.
	 */
	@Override
	public int getContentsWidth() {
		int contentsWidth = 0;
		RFRepeaterView repeaterView = (RFRepeaterView)mView;
		
		if (repeaterView.getOrientation() == LinearLayout.VERTICAL) {
			contentsWidth = repeaterView.getMeasuredWidth();
		}
		else {
			if (repeaterView.getAdapter() == null) {
				contentsWidth = 0;
			}
			else {
				int count = repeaterView.getAdapter().getCount();
				int numRows = repeaterView.getNumRows();
				int numColumns = repeaterView.getNumColumns();
				
				
				// A partly filled column counts as one more: 10 items in 3 rows leave 10 % 3 = 1,
				// so one is added to the view's column count.
				if ((count % numRows) != 0) numColumns++;
				
				int additionalWidth = 0;
				if (mHeader != null) {
					additionalWidth = additionalWidth + mHeader.getView().getMeasuredWidth();
				}
				if (mFooter != null) {
					additionalWidth = additionalWidth + mFooter.getView().getMeasuredWidth();
				}
				
				contentsWidth = additionalWidth + (repeaterView.getColumnWidth() * numColumns);
			}
		}
		
		return contentsWidth;
	}
	
	/**
	 * A horizontal repeater is exactly its rows tall; a vertical one spans its rows plus the
	 * header and footer heights, and is 0 tall with no adapter.
	 */
	@Override
	public int getContentsHeight() {
		int contentsHeight = 0;
		RFRepeaterView repeaterView = (RFRepeaterView)mView;
		
		if (repeaterView.getOrientation() == LinearLayout.HORIZONTAL) {
			contentsHeight = (repeaterView.getRowHeight() * repeaterView.getNumRows());
		}
		else {
			if (repeaterView.getAdapter() == null) {
				contentsHeight = 0;
			}
			else {
				int count = repeaterView.getAdapter().getCount();
				int numRows = repeaterView.getNumRows();
				int numColumns = repeaterView.getNumColumns();
				
				// A partly filled row counts as one more: 10 items in 4 columns leave 2, so
				// numRows goes up by one.
				if ((count % numColumns) != 0) numRows++;
				
				int additionalHeight = 0;
				if (mHeader != null) {
					additionalHeight = additionalHeight + mHeader.getView().getMeasuredHeight();
				}
				if (mFooter != null) {
					additionalHeight = additionalHeight + mFooter.getView().getMeasuredHeight();
				}

				contentsHeight = additionalHeight + (repeaterView.getRowHeight() * numRows);
			}
		}
		
		return contentsHeight;
	}
	
	/**
	 * Scrolls the view back to its origin and does the same on each subwidget, header and footer
	 * included.
	 */
	@Override
	public void resetScrollPosition() {
		mView.scrollTo(0, 0);
		
		for (RFWidget widget : getSubwidgets()) {
			widget.resetScrollPosition();
		}
	}
	
	/**
	 * Puts back each cell's own background color in the given row; in a horizontal repeater the
	 * argument is matched against columns. Cells come from the base getSubwidgets, so header and
	 * footer are never touched.
	 */
	public void restoreRowBackground(int row) {
		RFWidget subwidgets[] = super.getSubwidgets();
		
		
		if (getOrientation() == LinearLayout.VERTICAL) {
			int numColumns = ((RFRepeaterView)mView).getNumColumns();
			if (numColumns != 0) {
				for (RFWidget widget : subwidgets) {
					// Child index 7 with 3 columns lies in row 7 / 3 = 2; a column count of 0
					// skips the loop, so there is no division by zero.
					int widgetRow = (widget.getChildIndex() / numColumns);
					if (widgetRow == row) widget.applyBackgroundColor(widget.getBackgroundColor());
				}
			}
		}
		else {
			int numRows = ((RFRepeaterView)mView).getNumRows();
			if (numRows != 0) {
				for (RFWidget widget : subwidgets) {
					int widgetColumn = (widget.getChildIndex() / numRows);
					if (widgetColumn == row) widget.applyBackgroundColor(widget.getBackgroundColor());				
				}
			}
		}
	}	
	
	/**
	 * Matches rows, or columns in a horizontal repeater, the same way as restoreRowBackground, but
	 * applies the given color instead of each cell's own.
	 */
	public void setRowHighlight(int row, int backgroundColor) {
		RFWidget subwidgets[] = super.getSubwidgets();
		
		
		if (getOrientation() == LinearLayout.VERTICAL) {
			int numColumns = ((RFRepeaterView)mView).getNumColumns();
			if (numColumns != 0) {
				for (RFWidget widget : subwidgets) {
					int widgetRow = (widget.getChildIndex() / numColumns);
					if (widgetRow == row) widget.applyBackgroundColor(backgroundColor);
				}
			}
		}
		else {
			int numRows = ((RFRepeaterView)mView).getNumRows();
			if (numRows != 0) {
				for (RFWidget widget : subwidgets) {
					int widgetColumn = (widget.getChildIndex() / numRows);
					if (widgetColumn == row) widget.applyBackgroundColor(backgroundColor);				
				}
			}
		}
	}		
	
	/**
	 * Searches only the cell subwidgets and returns the first with that child index, or null when
	 * none matches.
	 */
	public RFWidget getIndexedSubwidget(int index) {
		RFWidget subwidgets[] = super.getSubwidgets();
		
		RFWidget widget = null;
		for (RFWidget candidateWidget : subwidgets) {
			if (candidateWidget.getChildIndex() == index) {
				widget = candidateWidget;
				break;
			}
		}
				
		return widget;
	}
	
	/**
	 * With no header or footer the base array is returned as it is; otherwise a copy gets them
	 * appended, so 3 cells plus both give 5 entries with the header at 3 and the footer at 4.
	 */
	public RFWidget[] getSubwidgets() {
		// include header and footer subwidgets
		RFWidget subwidgets[] = super.getSubwidgets();
		if (mHeader == null && mFooter == null) return subwidgets;
		
		int count = subwidgets.length;
		if (mHeader != null) ++count;
		if (mFooter != null) ++count;
		RFWidget subwidgetsExtra[] = new RFWidget[count];
		System.arraycopy(subwidgets, 0, subwidgetsExtra, 0, subwidgets.length);
		
		int index = subwidgets.length;
		if (mHeader != null) subwidgetsExtra[index++] = mHeader;
		if (mFooter != null) subwidgetsExtra[index++] = mFooter;
		
		return subwidgetsExtra;
	}
	
	/**
	 * Only stores the index; unlike the "top-row-index" tag it does not defer a scroll in the
	 * view.
	 */
	public void setTopRowIndex(int position) {
		mTopRowIndex = position;
	}	
	
	public int getTopRowIndex() {
		return mTopRowIndex;
	}

	public int getFirstVisiblePosition() {
		return mTopRowIndex;
	}

	public TouchInterceptor getTouchInterceptor() {
		return ((RFRepeaterView)mView).getTouchInterceptor();
	}
	
	/**
	 * Only the flags for the repeater's own scrolling axis fire actions; the flags for the other
	 * axis are ignored.
	 */
	public void handleBounds(boolean fScrolledHorizontalBeforeStart, boolean fScrolledHorizontalPastEnd, boolean fScrolledVerticalBeforeStart, boolean fScrolledVerticalPastEnd) {
		if (getOrientation() == LinearLayout.VERTICAL) {
			if (fScrolledVerticalBeforeStart) this.executeMatchingActions("scrolled-before-start", mObjectList);
			if (fScrolledVerticalPastEnd) this.executeMatchingActions("scrolled-past-end", mObjectList);
		}
		else {
			if (fScrolledHorizontalBeforeStart) this.executeMatchingActions("scrolled-before-start", mObjectList);
			if (fScrolledHorizontalPastEnd) this.executeMatchingActions("scrolled-past-end", mObjectList);
		}
	}

	/**
	 * Sorts the declared children by area; children with any other area value go into none of the
	 * three groups. Afterwards mChildList is null and the groups live on in mHeader, mFooter and
	 * mItemTemplate.
	 */
	public void createWidgetAreas() {
		List<RFWidget> headerWidgets = new ArrayList<RFWidget>();
		List<RFWidget> footerWidgets = new ArrayList<RFWidget>();
		List<RFWidget> cellWidgets = new ArrayList<RFWidget>();
		
		Iterator iter = mChildList.iterator();
		while (iter.hasNext()) {
			// without an area, the item is always in the repeater cell, with an area, in can be explicitly assigned to <area>
			RFWidget child = (RFWidget) iter.next();
			
			if (child.getArea() == null || child.getArea().equals("cell")) {
				cellWidgets.add(child);
			}
			else if (child.getArea().equals("footer")) {
				footerWidgets.add(child);
			}
			else if (child.getArea().equals("header")) {
				headerWidgets.add(child);
			}
		}

		// Headers and Footers are layed out as absolute layouts and positioned later
		if (!headerWidgets.isEmpty()) {	
			// setParentButNotChild gives the header and footer the repeater as parent without
			// placing them in its child list.
			mHeader = createRepeaterHeader();
			mHeader.addChildren(headerWidgets, null);
			mHeader.setParentButNotChild(this);
		}
		
		if (!footerWidgets.isEmpty()) { 
			mFooter = createRepeaterFooter();
			mFooter.addChildren(footerWidgets, null);
			mFooter.setParentButNotChild(this);
		}

		if (cellWidgets.size() > 0) {
			// A single cell child becomes the template as it is; two or more are wrapped in one
			// full-size layout.
			if (cellWidgets.size() > 1) {
				// if there 2+ cell contents,  we'll put them in a layout for repeater layout simplicity
				RFLayoutWidget cell = createCellLayout();
				cell.addChildren(cellWidgets, null);
				mItemTemplate = cell;
			}
			else {
				mItemTemplate = cellWidgets.get(0);
			}
			mItemTemplate.setParentButNotChild(this);
		}
		
		mChildList = null;
	}

	/**
	 * The wrapper fills the cell, with width and height both 100%.
	 */
	RFLayoutWidget createCellLayout() {
		RFLayoutWidget layout = new RFLayoutWidget(mActivity, false, "RFLayoutWidget", mObjectList);
		
		TagValue widthTagValue = new TagValue("width", "100%");
		TagValue heightTagValue = new TagValue("height", "100%");

		List<TagValue> layoutRootValueList = new ArrayList<TagValue>(2);
		layoutRootValueList.add(widthTagValue);
		layoutRootValueList.add(heightTagValue);
		
		layout.setTagValues(layoutRootValueList);

		return layout;
	}
	
	/**
	 * Reads orientation from the raw tag values with "vertical" as default; any other value counts
	 * as horizontal and gives a left-aligned header 100% high instead of a top-aligned one 100%
	 * wide. The header is an absolute layout with id "header".
	 */
	public RFLayoutWidget createRepeaterHeader() {
		List<TagValue> headerTagValues = new ArrayList<TagValue>(5);

		String orientation = TagValue.findString("orientation", getTagValues(), "vertical");
		String alignment;
		
		if (orientation.equals("vertical")) {
			alignment = "top";
		}
		else {
			alignment = "left";
		}
		
		headerTagValues.add(new TagValue("vertical-alignment", alignment));
		headerTagValues.add(new TagValue("horizontal-alignment", "center"));
		headerTagValues.add(new TagValue("layout-type", "absolute"));
		
		if (orientation.equals("vertical")) {
			headerTagValues.add(new TagValue("width", "100%"));
		}
		else {
			headerTagValues.add(new TagValue("height", "100%"));
		}
		RFLayoutWidget headerLayout = new RFLayoutWidget(getActivity(), false, "RFVerticalLayoutWidget", mObjectList);

		headerLayout.setId("header");
		headerLayout.setTagValues(headerTagValues);
		
		return headerLayout;
	}

	/**
	 * Mirrors createRepeaterHeader but aligns to the bottom, or to the right for a horizontal
	 * repeater, and takes id "footer".
	 */
	public RFLayoutWidget createRepeaterFooter() {
		List<TagValue> footerTagValues = new ArrayList<TagValue>(5);

		String orientation = TagValue.findString("orientation", getTagValues(), "vertical");
		String alignment;
		
		if (orientation.equals("vertical")) {
			alignment = "bottom";
		}
		else {
			alignment = "right";
		}
		
		footerTagValues.add(new TagValue("vertical-alignment", alignment));
		footerTagValues.add(new TagValue("horizontal-alignment", "center"));
		footerTagValues.add(new TagValue("layout-type", "absolute"));
		
		if (orientation.equals("vertical")) {
			footerTagValues.add(new TagValue("width", "100%"));
		}
		else {
			footerTagValues.add(new TagValue("height", "100%"));
		}
		RFLayoutWidget footerLayout = new RFLayoutWidget(getActivity(), false, "RFVerticalLayoutWidget", mObjectList);

		footerLayout.setId("footer");
		footerLayout.setTagValues(footerTagValues);
		
		return footerLayout;
	}	
	
	/**
	 * Stores the current top row as a "top-row-index" tag, which setPropertiesInternal reads back
	 * to restore the scroll position, then has every subwidget, header and footer included, retain
	 * its own value.
	 */
	public void retainValue() {
		TagValue tagValue = new TagValue("top-row-index", Integer.toString(mTopRowIndex));
		addTagValue(tagValue);
		
		if (getSubwidgets() != null) {
			for (RFWidget child : getSubwidgets()) {
				child.retainValue();
			}
		}
	}
}
