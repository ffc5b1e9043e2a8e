/*
 * An adapter-backed view that shows RFAdapter items as a grid of fixed-size cells and scrolls by
 * its own scroll offset. Cell widgets are reused through the RFRepeaterWidget stored as this
 * view's tag. In vertical orientation, each row is filled left to right and rows advance downward.
 * In horizontal orientation, each column is filled top to bottom and columns advance rightward.
 * Layout passes come from onLayout (forced), onScrollChanged (scroll deltas, or forced once
 * mfForceLayout is set) and scrollToRow (deferred scroll). With page scrolling, page-will-change
 * fires before cells are placed and page-changed fires after them.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.adapters.RFAdapter;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.RepeaterGestureListener;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFRepeaterWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Touch events go first to the GestureDetector and then to the TouchInterceptor, and onDraw paints
 * row or column separators under the widget's own drawing.
 */
public class RFRepeaterView extends AdapterView<RFAdapter> implements RFWidgetHolder {

	protected final String TAG = "RFRepeaterView";
	/**
	 * A layout pass is forced only when both deltas equal this value; every visible cell is then
	 * fully laid out instead of only newly exposed ones.
	 */
	public static final int FORCE_LAYOUT = -100000;
	protected int mRowHeight;
	protected int mColumnWidth;
	// 1 = vertical, 0 = horizontal
	protected int mOrientation = LinearLayout.VERTICAL;
	protected TouchInterceptor mTouchInterceptor;
	protected RepeaterGestureListener mGestureListener;
	protected GestureDetector mGestureDetector;
	protected boolean mDeferredScroll = false;
	protected Rect mLastLayoutRect = null;
	protected RFAdapter mAdapter;
	/**
	 * Set by each highlighted ACTION_DOWN to the row (or column) index that ACTION_UP later
	 * restores; stays -1 until the first highlight.
	 */
	protected int mTouchedRow = -1;
	/**
	 * Set when a pass fires page-will-change, and cleared by the pass that then fires page-changed
	 * once cells are placed.
	 */
	protected boolean mfPageChanged = false;
	/**
	 * Set before a deferred scrollTo, then read and cleared by onScrollChanged so that the pass it
	 * starts is a forced layout.
	 */
	protected boolean mfForceLayout = false;

	public RFRepeaterView(RFWidget repeater, Context context) {
		super(context);
		// The widget is kept only as the view tag; getWidget casts it back, so the tag must not be
		// replaced with another object.
		setTag(repeater);
		mTouchInterceptor = new TouchInterceptor(repeater, context);
		ViewGroup.LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		setWillNotDraw(false);
		//
		// for gestures within the repeater
		//
		mGestureListener = new RepeaterGestureListener(repeater.getActivity(),
				(RFRepeaterWidget) repeater);
		mGestureDetector = new GestureDetector(mGestureListener);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget repeater = (RFWidget) getTag();
		return repeater;
	}

	public int getOrientation() {
		return mOrientation;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public int getRowHeight() {
		return mRowHeight;
	}

	public void setRowHeight(int height) {
		mRowHeight = height;
	}

	public int getColumnWidth() {
		return mColumnWidth;
	}

	public void setColumnWidth(int width) {
		mColumnWidth = width;
	}

	/**
	 * Vertical orientation gives the columns that fit, e.g. measured width 330 with padding 15+15
	 * and column width 100 gives 300/100 = 3. Horizontal orientation gives ceil(items / rows that
	 * fit), e.g. 10 items in 3 rows gives 4. Results depend on the measured size, so they are
	 * meaningful only after onMeasure.
	 */
	public int getNumColumns() {
		int totalItems = 0;
		int numColumns = 1;
		// No adapter gives 0, but an empty adapter gives 1.
		if (mAdapter == null) {
			return 0;
		}
		totalItems = mAdapter.getCount();
		if (totalItems == 0) {
			return numColumns;
		}
		if (mOrientation == LinearLayout.VERTICAL) {
			int availWidth = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
			if (getColumnWidth() != 0) {
				numColumns = Math.max(availWidth / getColumnWidth(), 1);
			}
		} else {
			if (getRowHeight() == 0) {
				return numColumns;
			}
			int availHeight = getMeasuredHeight() - (getPaddingTop() + getPaddingBottom());
			int numRows = Math.max(availHeight / getRowHeight(), 1);
			numColumns = totalItems / numRows;
			if (totalItems % numRows != 0)
				numColumns++;
		}
		return numColumns;
	}

	/**
	 * Mirror of getNumColumns. Vertical orientation gives ceil(items / columns that fit), e.g. 10
	 * items in 3 columns gives 3 plus 1 for the remainder, so 4. Horizontal orientation gives the
	 * rows that fit, at least 1.
	 */
	public int getNumRows() {
		int totalItems = 0;
		int numRows = 1;
		if (mAdapter == null) {
			return 0;
		}
		totalItems = mAdapter.getCount();
		if (totalItems == 0) {
			return numRows;
		}
		if (mOrientation == LinearLayout.HORIZONTAL) {
			if (getRowHeight() == 0) {
				return numRows;
			}
			int availHeight = getMeasuredHeight() - (getPaddingTop() + getPaddingBottom());
			numRows = Math.max(availHeight / getRowHeight(), 1);
		} else {
			if (getColumnWidth() == 0) {
				return numRows;
			}
			int availWidth = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
			int numColumns = Math.max(availWidth / getColumnWidth(), 1);
			numRows = totalItems / numColumns;
			if (totalItems % numColumns != 0)
				numRows++;
		}
		return numRows;
	}

	public void stopFling() {
		mGestureListener.stopFling();
	}

	// return true to allow the scroll, false to deny
	public boolean willScroll(int hDelta, int vDelta) {
		// Only one of the four bound flags can be set in a call, and handleBounds gets them
		// whenever an adapter exists and the gesture was not rejected for its direction.
		boolean fDoesScroll = true;
		boolean fScrolledInHorizontalRangeBeforeStart = false;
		boolean fScrolledInHorizontalRangePastEnd = false;
		boolean fScrolledVerticalBeforeStart = false;
		boolean fScrolledVerticalPastEnd = false;

		RFRepeaterWidget widget = (RFRepeaterWidget) getWidget();
		RFAdapter adapter = getAdapter();
		if (adapter == null) {
			fDoesScroll = false;
		} else {
			if (mOrientation == LinearLayout.VERTICAL) {
				// A gesture counts as cross-axis when one delta is more than twice the other, e.g.
				// h=30, v=10 gives 30 > 20. Such a gesture is refused here before handleBounds is
				// reached.
				if (Math.abs(hDelta) > Math.abs(vDelta) * 2) {
					return false;
				}
				int startScrollY = this.getScrollY();
				int totalItems = adapter.getCount();
				// A positive delta moves toward the start of the content.
				if (vDelta > 0) {
					// can scroll up only if there's something above
					fDoesScroll = (startScrollY + getPaddingTop()) > 0;
					if (!fDoesScroll) {
						fScrolledVerticalBeforeStart = true;
					}
				} else {
					int endScrollY;
					RFWidget footer = widget.getFooter();
					if (footer != null) {
						endScrollY = footer.getView().getBottom();
					} else {
						// Without a footer, the content end is estimated as rowHeight * items /
						// columns, multiplied before dividing. For example, 50 * 10 / 3 = 166.
						endScrollY = getRowHeight() * totalItems / getNumColumns();
					}
					// can scroll down only if there's something further down
					fDoesScroll = endScrollY > (this.getBottom() + startScrollY);
					if (!fDoesScroll) {
						fScrolledVerticalPastEnd = true;
					}
				}
			} else if (mOrientation == LinearLayout.HORIZONTAL) {
				int startScrollX = this.getScrollX();
				if (Math.abs(vDelta) > Math.abs(hDelta) * 2) {
					return false;
				}
				int numChildren = this.getChildCount();
				int totalItems = adapter.getCount();
				if (hDelta > 0) {
					// The left edge of the first laid-out child marks where the content starts.
					View child = getChildAt(0);
					int leftEdge = child.getLeft();
					// can scroll left only if there's something to the left
					fDoesScroll = (startScrollX + leftEdge) > 0;
					if (!fDoesScroll) {
						fScrolledInHorizontalRangeBeforeStart = true;
					}
				} else {
					int endScrollX;
					RFWidget footer = widget.getFooter();
					if (footer != null) {
						endScrollX = footer.getView().getRight();
					} else {
						// Same estimate as the vertical case, but across columns: columnWidth *
						// items / rows.
						endScrollX = getColumnWidth() * totalItems / getNumRows();
					}
					// can scroll right only if there's something further right
					fDoesScroll = endScrollX > (this.getRight() + startScrollX);
					if (!fDoesScroll) {
						fScrolledInHorizontalRangePastEnd = true;
					}
				}
			}
			widget.handleBounds(fScrolledInHorizontalRangeBeforeStart,
					fScrolledInHorizontalRangePastEnd, fScrolledVerticalBeforeStart,
					fScrolledVerticalPastEnd);
		}

		return fDoesScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Events the gesture detector consumes return true here and never reach the
		// TouchInterceptor.
		boolean retval = false;
		if (mGestureDetector.onTouchEvent(ev)) {
			retval = true;
		} else {
			return mTouchInterceptor.onTouchEvent(ev);
		}
		return retval;
	}

	public GestureDetector getGestureDetector() {
		return mGestureDetector;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The highlight is handled in the intercept path, so it sees each event passed through
		// this parent before any child gets it.
		handleHighlightTouch(ev);
		return mTouchInterceptor.onInterceptTouchEvent(ev);
	}

	public TouchInterceptor getTouchInterceptor() {
		return mTouchInterceptor;
	}

	protected void handleHighlightTouch(MotionEvent ev) {
		int headerSize = 0;
		RFRepeaterWidget repeater = (RFRepeaterWidget) getWidget();
		if (!repeater.getHighlightRowOnTouch()) {
			return;
		}
		// Only ACTION_DOWN sets the highlight and only ACTION_UP restores it. If no highlight was
		// set yet, ACTION_UP passes -1.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (repeater.getOrientation() == LinearLayout.VERTICAL) {
				if (getRowHeight() != 0) {
					if (repeater.getHeader() != null) {
						headerSize = repeater.getHeader().getView().getMeasuredHeight();
					}
					// Row index from the touch position in the scrolled contents below the header. A
					// row height of 0 skips this, because it would divide by zero.
					int touchRow = ((int) ev.getY() + getScrollY() - headerSize)
							/ getRowHeight();
					mTouchedRow = touchRow;
					repeater.setRowHighlight(touchRow, Color.BLUE);
					invalidate();
				}
			} else {
				if (getColumnWidth() != 0) {
					if (repeater.getHeader() != null) {
						headerSize = repeater.getHeader().getView().getMeasuredWidth();
					}
					// In horizontal orientation the index is a column, counted the same way from
					// x, scrollX and the header width.
					int touchRow = ((int) ev.getX() + getScrollX() - headerSize)
							/ getColumnWidth();
					mTouchedRow = touchRow;
					repeater.setRowHighlight(touchRow, Color.BLUE);
					invalidate();
				}
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			repeater.restoreRowBackground(mTouchedRow);
			invalidate();
		}
	}

	public void drawSeparators(RFRepeaterWidget widget, Canvas canvas) {
		int headerSize;
		int separatorColor = widget.getSeparatorColor();
		// A separator color of 0 turns separators off.
		if (separatorColor == 0) {
			return;
		}
		Paint paint = new Paint();
		paint.setColor(separatorColor);
		if (widget.getOrientation() == LinearLayout.VERTICAL) {
			if (getRowHeight() != 0) {
				int scrollOffset = getScrollY();
				// The first line is drawn at the top of the row at the scroll offset, e.g. scrollY
				// 130 with row height 50 starts at row 2, at y = header + 100.
				int firstRow = scrollOffset / getRowHeight();
				int lastRow = getNumRows();
				int ypos = 0;
				if (widget.getHeader() != null) {
					headerSize = widget.getHeader().getView().getMeasuredHeight();
					ypos += headerSize;
				}
				ypos += (firstRow * getRowHeight());
				// Lines use content coordinates, so the scroll offset is subtracted only to stop
				// once a line falls below the visible height, or once past the last row.
				for (int irow = firstRow; (ypos - scrollOffset) < getMeasuredHeight()
						&& irow < lastRow; irow++) {
					canvas.drawLine((float) getPaddingLeft(), (float) ypos,
							(float) (getMeasuredWidth() - getPaddingRight()),
							(float) ypos, paint);
					ypos = ypos + getRowHeight();
				}
			}
		} else {
			if (getColumnWidth() != 0) {
				int scrollOffset = getScrollX();
				int firstCol = scrollOffset / getColumnWidth();
				int lastCol = getNumColumns();
				int xpos = 0;
				if (widget.getHeader() != null) {
					headerSize = widget.getHeader().getView().getMeasuredWidth();
					xpos += headerSize;
				}
				// The horizontal case draws one vertical line at the left edge of each column,
				// starting from the column at scrollX.
				xpos += (firstCol * getColumnWidth());
				for (int icol = firstCol; (xpos - scrollOffset) < getMeasuredWidth()
						&& icol < lastCol; icol++) {
					canvas.drawLine((float) xpos, (float) getPaddingTop(),
							(float) xpos,
							(float) (getMeasuredHeight() + getPaddingBottom()),
							paint);
					xpos = xpos + getColumnWidth();
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
		RFRepeaterWidget widget = (RFRepeaterWidget) getWidget();
		// Separators are drawn first, so the widget's drawing lands on top of them.
		drawSeparators(widget, canvas);
		widget.draw(canvas);
	}

	@Override
	public RFAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setAdapter(RFAdapter adapter) {
		// Only stores the adapter and requests no layout, so cells appear on the next onLayout,
		// scroll or scrollToRow.
		mAdapter = adapter;
	}

	@Override
	public void setSelection(int i) {

	}

	public void deferScroll(boolean fDefer) {
		mDeferredScroll = fDefer;
	}

	/**
	 * The top index and the deferred flag are set first, so the forced pass below takes the
	 * deferred-scroll branch and scrolls to that row.
	 */
	public void scrollToRow(int rowNumber) {
		RFRepeaterWidget repeater = (RFRepeaterWidget) getWidget();
		repeater.setTopRowIndex(rowNumber);
		mDeferredScroll = true;
		layoutChildren(getMeasuredWidth(), getMeasuredHeight(), FORCE_LAYOUT,
				FORCE_LAYOUT);
	}


	public void addMyView(View view) {
		// addViewInLayout adds the child without requesting another layout, which matters because
		// it is called during layout.
		addViewInLayout(view, -1, null, true);
	}

	public void layoutChildren(int width, int height, int deltaLeft,
	                           int deltaTop) {
		long beforeTotalTime = System.currentTimeMillis();
		// A zero row height or column width also stops the pass, so the divisions in the layout
		// helpers never divide by zero.
		if (mAdapter == null) {
			return;
		}
		if (getColumnWidth() == 0 || getRowHeight() == 0) {
			return;
		}
		RFRepeaterWidget repeater = (RFRepeaterWidget) getWidget();
		// Clearing the used marks first lets hideUnused, after the pass, hide cached cells that
		// this pass did not place.
		repeater.clearUsed();
		LoadView.initRefresh(repeater.getActivity());
		LoadView.incrementActionRefreshCount();
		if (getOrientation() == LinearLayout.VERTICAL) {
			layoutChildrenVertical(width, height, deltaLeft, deltaTop);
		} else {
			layoutChildrenHorizontal(width, height, deltaLeft, deltaTop);
		}
		repeater.hideUnused();
		// A failing decrement is only logged, so doneRefresh still runs and the refresh started
		// above is closed.
		try {
			LoadView.decrementActionRefreshCount(repeater.getActivity());
		} catch (Exception e) {
			Utility.LogException(TAG, e);
		}
		LoadView.doneRefresh();
		long afterTotalTime = System.currentTimeMillis();
		Log.d(LoadView.TAG_TIME,
				"adapter layout id = " + repeater.getId() + " delta x,y = "
						+ deltaLeft + ", " + deltaTop + " time "
						+ (afterTotalTime - beforeTotalTime) + " msec");
	}

	protected void layoutChild(RFRepeaterWidget repeater, int item
			, int startItem, boolean fForceLayout, int deltaLeft, int
			                           deltaTop, int xpos, int ypos) {
		boolean fViewMustBeTransferred = false;
		long beforeTime = System.currentTimeMillis();
		RFWidget reusableChild = null;
		View reusedView = null;
		int reusableChildsIndex = -1;
		// The cache is asked for a child for this item relative to startItem, the first item of
		// the pass. Its view is offered to the adapter as the view to reuse.
		reusableChild = repeater.getReusableChild(item, startItem);
		if (reusableChild != null) {
			reusedView = reusableChild.getView();
			reusableChildsIndex = reusableChild.getChildIndex();
			reusableChild.getView().setVisibility(VISIBLE);
		}
		View child = mAdapter.getView(item, reusedView, this);
		if (reusableChild == null) {
			fViewMustBeTransferred = true;
		} else {
			// If getView changed the reused widget's child index, the widget now serves another
			// slot and must be fully laid out again.
			if (reusableChild.getChildIndex() != reusableChildsIndex) {
				fViewMustBeTransferred = true;
			}
		}
		// A row the adapter could not build comes back as a plain view, and is left out.
		if (!(child instanceof RFWidgetHolder)) {
			Log.e(TAG, "child id null");
			return;
		}
		RFWidget rfWidgetChild = ((RFWidgetHolder) child).getWidget();
		// not forcing layout and not transferring view,
		// might not have to do anything
		if ((!fForceLayout) && (!fViewMustBeTransferred)
				&& !newlyExposed(deltaLeft, deltaTop, xpos,
						ypos, getColumnWidth(), getRowHeight())) {
			Log.d(TAG, "not laying out " + repeater.getId() +
					" item " + item + " (" + xpos + ", " + ypos + ", " + getColumnWidth() + ", " + getRowHeight() + ")");
		} else {
			Log.d(TAG, "layoutChild " + repeater.getId() + " item " +
					item + " (" + xpos + ", " + ypos + ", " + getColumnWidth
					() + ", " + getRowHeight() + ")");
			CGRect outerRect = repeaterFrame(rfWidgetChild, xpos, ypos, getColumnWidth(),
					getRowHeight());
			rfWidgetChild.setFrame(outerRect);
			// A cell only exposed by a scroll just gets its frame moved, while a forced or
			// transferred cell also has its contents laid out and its scroll position reset.
			if ((fForceLayout) || (fViewMustBeTransferred)) {
				rfWidgetChild.setLayoutFlag(true);
				CGRect layoutRect =
						repeaterLayoutRect(rfWidgetChild, xpos, ypos, getColumnWidth(),
								getRowHeight());
				rfWidgetChild.setChildLayoutFlag();
				rfWidgetChild.layoutWidgetContentsInRect(layoutRect);
				rfWidgetChild.resetScrollPosition();
				rfWidgetChild.applyLayout();
				// Only a new widget is marked used, cached and added as a child; a reused widget
				// is already a child of this view.
				if (reusableChild == null) {
					rfWidgetChild.setUsed(true);
					repeater.addReusableChild(rfWidgetChild);
					addViewInLayout(child, -1, null, true);
				}
			}
		}
		long afterTime = System.currentTimeMillis();
		Log.d(LoadView.TAG_TIME, "RFRepeater child layout id = " +
				repeater.getId() + " item " + item + " frame time " + (afterTime - beforeTime)
				+ " msec");
	}

	public void layoutChildrenHorizontal(int width, int height, int deltaLeft, int deltaTop) {
		RFRepeaterWidget repeaterWidget = (RFRepeaterWidget) getWidget();
		boolean fForceLayout = ((deltaLeft == FORCE_LAYOUT) &&
				(deltaTop == FORCE_LAYOUT));
		long beforePrologueTime = System.currentTimeMillis();
		int items = mAdapter.getCount();
		// The header width counts as part of the leading offset along with the left padding.
		int headerSize = getPaddingLeft();
		if (repeaterWidget.getHeader() != null) {
			headerSize += repeaterWidget.getHeader().getView().getMeasuredWidth();
		}
		int scrollPositionX = getScrollX() - headerSize;

		// Integer division truncates toward zero, so a slightly negative position maps to column
		// 0. For example, scrollX 0, header 40 and column width 100 give -40/100 = 0.
		int startColumn = (scrollPositionX) / getColumnWidth();
		int numRows = getNumRows();

		long afterPrologueTime = System.currentTimeMillis();
		Log.d(LoadView.TAG_TIME, "RFRepeater prologue = " +
				repeaterWidget.getId() + " time " + (afterPrologueTime - beforePrologueTime)
				+ " msec");

		// The flag is cleared before scrollTo, so the nested pass that scrollTo raises through
		// onScrollChanged takes the normal branch below.
		if (mDeferredScroll) {
			mDeferredScroll = false;
			int topIndex = repeaterWidget.getTopRowIndex();
			// The target scroll is the column holding the top index, e.g. top index 7 with 3 rows
			// and column width 100 gives column 2, which is x = 200, plus the header.
			int startX = (topIndex / numRows) * getColumnWidth();
			// With page scrolling the top index is set to the current column, so the layout that
			// the scroll below raises finds the page changed and fires the page events.
			if (repeaterWidget.isPageScrolling()) {
				repeaterWidget.setTopRowIndex(startColumn);
			}
			// if scrolling to the first column, don't push the header past the left edge
			if ((topIndex / numRows) != 0) {
				startX += headerSize;
			}
			// The flag is set before scrollTo, so the onScrollChanged that scrollTo raises does a
			// full layout.
			boolean fScrollChanges = (getScrollX() != startX);
			if (fScrollChanges) {
				// force a full layout on the next scroll change
				mfForceLayout = true;
			}
			scrollTo(startX, 0);
			if (fScrollChanges) {
				// scrollTo has already started the forced pass through onScrollChanged, so this
				// pass stops. When the scroll does not change, it instead lays out from the
				// current column.
				return;
			}
		} else {
			if (startColumn < 0)
				startColumn = 0;
			// The upper clamp compares a column index with the item count.
			if (startColumn >= items)
				startColumn = items-1;
			if ((repeaterWidget.isPageScrolling()) && (startColumn != repeaterWidget.getTopRowIndex())) {
				long beforeStartLoopTime = System.currentTimeMillis();
				// The old top index is still set when page-will-change runs; it is updated just
				// after.
				repeaterWidget.executeMatchingActions("page-will-change", repeaterWidget.getObjectList());
				repeaterWidget.setTopRowIndex(startColumn);
				// set flag here and fire event AFTER widgets have been laid out
				mfPageChanged = true;
				repeaterWidget.clearUsed();
				long afterStartLoopTime = System.currentTimeMillis();
				Log.d(LoadView.TAG_TIME, "RFRepeater page will change = " +
						repeaterWidget.getId() + " time " + (afterStartLoopTime - beforeStartLoopTime)
						+ " msec");
			}
		}
		Log.d(TAG, "id = " + repeaterWidget.getId() +
				" scroll startColumn = " + startColumn + " position (" + getScrollX() + ", " + (getScrollY() + headerSize) + ") headerWidth = " + headerSize);
		int columnOffset = headerSize + (startColumn * getColumnWidth());
		int xpos;
		int ypos;
		int item = numRows * startColumn;
		// docOrigin is the first item of the pass, used both as the reuse origin and as the
		// selected item after a page change.
		int docOrigin = numRows * startColumn;
		int width2 = width;

		width2 -= getPaddingRight();
		xpos = columnOffset;
		// Because left = scrollX - columnOffset, the loop test reduces to xpos < width -
		// paddingRight + scrollX. For example, width 400, scrollX 240, header 40 and column width
		// 100 place columns at x = 240, 340, 440 and 540.
		int left = getScrollX() - columnOffset;
		// The outer loop adds columns until they pass the visible width plus the scroll offset.
		// The inner do-while always places at least one item per column. It stops after the last
		// item, or once another full row would not fit above the bottom padding.
		while (item < items
				&& (xpos - columnOffset) < (width2 + left)) {
			ypos = getPaddingTop();
			do {
				layoutChild(repeaterWidget, item, docOrigin, fForceLayout, deltaLeft, deltaTop, xpos, ypos);
				item++;
				ypos += getRowHeight();
			} while (item < items && (ypos + getRowHeight()) <= getMeasuredHeight() -
					getPaddingBottom());
			xpos += this.getColumnWidth();
		}
		// if a page change was initiated, set status and fire event here
		if (mfPageChanged) {
			mfPageChanged = false;
			long beforeTime = System.currentTimeMillis();

			if (repeaterWidget.isPageScrolling()) {
				// The page-changed event is fired only after the cells are placed, with the first
				// laid-out item selected.
				repeaterWidget.setSelectedItem(docOrigin);
				repeaterWidget.executeMatchingActions("page-changed", repeaterWidget.getObjectList());
			}
			long afterTime = System.currentTimeMillis();
			Log.d(LoadView.TAG_TIME, "RFRepeater page change id = " +
					repeaterWidget.getId() + " time " + (afterTime - beforeTime)
					+ " msec");
		}
	}

	public void layoutChildrenVertical(int width, int height, int deltaLeft,
	                                   int deltaTop) {
		RFRepeaterWidget repeaterWidget = (RFRepeaterWidget) getWidget();
		int startRow;
		boolean fForceLayout = ((deltaLeft == FORCE_LAYOUT) &&
				(deltaTop == FORCE_LAYOUT));
		int items = mAdapter.getCount();
		int headerSize = getPaddingTop();
		if (repeaterWidget.getHeader() != null) {
			headerSize += repeaterWidget.getHeader().getView().getMeasuredHeight();
		}
		// In vertical orientation, the columns that fit make up one row of items.
		int itemsPerPage = getNumColumns();
		if (mDeferredScroll) {
			mDeferredScroll = false;
			int topRow = repeaterWidget.getTopRowIndex();
			// startRow is taken from the scroll before scrolling and is compared with the target
			// top row to decide whether the page changes.
			startRow = (getScrollY() - headerSize) / getRowHeight();
			// For example, top row 7 with 3 columns and row height 50 gives row 2, which is y =
			// 100, plus the header when the target is not the first.
			int startY = (topRow / itemsPerPage) * getRowHeight();
			if (topRow != 0) {
				startY += headerSize;
			}
			boolean fScrollChanges = (getScrollY() != startY);
			if (fScrollChanges) {
				// force a full layout on the next scroll change
				mfForceLayout = true;
			}
			if (repeaterWidget.isPageScrolling() && (topRow != startRow)) {
				repeaterWidget.executeMatchingActions("page-will-change", repeaterWidget.getObjectList());
				// set flag here and fire event AFTER widgets have been laid out
				mfPageChanged = true;
				repeaterWidget.clearUsed();
			}
			scrollTo(0, startY);
		} else {
			startRow = (getScrollY() - headerSize) / getRowHeight();
			if (startRow < 0)
				startRow = 0;
			if (startRow >= items)
				startRow = items-1;
			if ((repeaterWidget.isPageScrolling()) && (startRow != repeaterWidget.getTopRowIndex())) {
				// Unlike the horizontal case, the top index here is updated before
				// page-will-change runs.
				repeaterWidget.setTopRowIndex(startRow);
				repeaterWidget.executeMatchingActions("page-will-change", repeaterWidget.getObjectList());
				// set flag here and fire event AFTER widgets have been laid out
				mfPageChanged = true;
				repeaterWidget.clearUsed();
			}
			Log.d(TAG, "id = " + repeaterWidget.getId() +
					" scroll startRow = " + startRow + " position (" + getScrollX
					() + ", " + (getScrollY() + headerSize) + ") headerHeight = " + headerSize);
			// The first item of the top visible row, e.g. row 4 with 3 columns gives item 12.
			int item = startRow * itemsPerPage;
			int docOrigin = item;
			int ypos;
			int xpos = getPaddingLeft();
			int rowOffset = headerSize + (startRow * getRowHeight());
			ypos = rowOffset;
			int height2 = height;
			height2 -= getPaddingBottom();
			// Rows are added while the next row's top, measured from the first row placed, is
			// still above the bottom padding.
			while (item < items
					&& (ypos - rowOffset) < height2) {
				xpos = getPaddingLeft();
				do {

					layoutChild(repeaterWidget, item, docOrigin, fForceLayout, deltaLeft, deltaTop, xpos, ypos);
					item++;
					xpos += this.getColumnWidth();
					Log.d(TAG, "loop xpos " + xpos + " colwidth " + getColumnWidth()
							+ " limit " + (getMeasuredWidth() - getPaddingRight()));
				} while (item < items && (xpos + this.getColumnWidth()) <=
						(getMeasuredWidth() - getPaddingRight()));
				ypos += this.getRowHeight();
			}
			// if a page change was initiated, set status and fire event here
			if (mfPageChanged) {
				mfPageChanged = false;
				if (repeaterWidget.isPageScrolling()) {
					repeaterWidget.setSelectedItem(docOrigin);
					repeaterWidget.executeMatchingActions("page-changed", repeaterWidget.getObjectList());
				}
			}
		}

	}

	// true if this scroll moved the child's edge across the view's edge
	private boolean newlyExposed(int deltaLeft, int deltaTop, int xpos, int ypos, int columnWidth, int rowHeight) {
		// Positions are taken after the scroll, so the position before it was xRel + deltaLeft.
		// For example, column width 100, delta -50 and xRel -80 put the right edge at -30 before
		// and at 20 after, so the cell returns true.
		boolean fLayout = false;
		int xRel = xpos-getScrollX();
		int yRel = ypos-getScrollY();
		if (deltaLeft < 0) {
			if (((xRel+columnWidth)+deltaLeft) <= 0) {
				if ((xRel+columnWidth) >= 0) {
					fLayout = true;
				}
			}
		} else {
			// For a positive delta, the cell's left edge was at or past the right edge before the
			// scroll and is now at or within it.
			if (deltaLeft > 0) {
				if (((xRel+deltaLeft) >= getMeasuredWidth()) && (xRel <= getMeasuredWidth())) {
					fLayout = true;
				}
			}
		}
		// The vertical test works the same way on the bottom and top edges. Zero deltas on both
		// axes give false.
		if (deltaTop < 0) {
			int bottom = yRel + rowHeight;
			if ((bottom+deltaTop) <= 0) {
				if (bottom >= 0) {
					fLayout = true;
				}
			}
		} else {
			if (deltaTop > 0) {
				if (((yRel+deltaTop) >= getMeasuredHeight()) && (yRel <= getMeasuredHeight())) {
					fLayout = true;
				}
			}
		}
		return fLayout;
	}

	public static CGRect repeaterLayoutRect(RFWidget child, int xPos, int yPos, int width, int
			height) {
		// Both static helpers build the same device-pixel cell and convert it with sizeFromDevice.
		// The layout rect then goes through the layout widget's internal rect for the child's
		// contents, while the frame is used as is.
		CGRect rect = new CGRect(xPos, yPos, width, height);
		CGRect cgRect = rect.sizeFromDevice();
		CGRect layoutRect = RFLayoutWidget.getInternalLayoutRectForWidget(child, cgRect);
		return layoutRect;
	}

	public static CGRect repeaterFrame(RFWidget child, int xPos, int yPos, int width, int
			height) {
		CGRect rect = new CGRect(xPos, yPos, width, height);
		CGRect cgRect = rect.sizeFromDevice();
		return cgRect;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		RFRepeaterWidget widget = (RFRepeaterWidget) getWidget();
		// Every scroll change, including those from scrollTo, runs a layout pass with the scroll
		// deltas.
		int deltax = (l - oldl);
		int deltay = (t - oldt);
		if (mfForceLayout) {
			deltax = FORCE_LAYOUT;
			deltay = FORCE_LAYOUT;
			mfForceLayout = false;
		}
		layoutChildren(getMeasuredWidth(), getMeasuredHeight(), deltax, deltay);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
	                        int b) {
		RFWidget widget = getWidget();
		// A hidden widget gets no layout pass; otherwise every visible cell is forced, using the
		// size from the parent.
		if (widget.isHidden() == false) {
			layoutChildren(r-l, b-t, FORCE_LAYOUT, FORCE_LAYOUT);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are taken as they are, whatever the spec mode. Children are not measured
		// here; they are sized in layoutChild.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(width, height);
	}


}
