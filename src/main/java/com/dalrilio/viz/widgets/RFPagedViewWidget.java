/*
 * Shows a horizontally paged gallery whose pages are built from an item template and filled from a
 * data provider. setPropertiesInternal consumes the page-specific tags. On its first call, execute
 * binds an RFAdapter to the RFGalleryView; later calls only refresh that adapter, and
 * notifyDataSetChanged reruns execute with the stored object list. The RFScrollingContainer
 * methods measure pages by the view's measured width, so their numbers depend on the view having
 * been measured, and getContentsWidth also needs the adapter that execute creates.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.widget.Gallery;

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
import com.dalrilio.viz.views.RFGalleryView;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class RFPagedViewWidget extends RFListDataWidget  implements RFWidgetContainer, RFScrollingContainer {

	protected static final String TAG = "RFRepeaterWidget";
	
	protected int mTopRowIndex = 0;
	/**
	 * Created once in execute when the provider is found; while it is null, getCount reports 0.
	 */
	protected RFAdapter mAdapter = null;
		
	public RFPagedViewWidget(Activity a, boolean fAssignTagValues, String widgetName, 
			List<RFObject> objectList) {
		super(a, widgetName, objectList);
		// The view is built only when tag values are to be assigned; otherwise this constructor
		// builds no view.
		if (fAssignTagValues)
			this.createView(a);
	}

	@Override
	public void createView(Context context) {
		mView = new RFGalleryView(this, context);
	}
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		// The parent consumes its own tags first and only what it returns is examined here; tags
		// with a null value are dropped rather than passed on.
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);
		
		RFGalleryView v = (RFGalleryView)mView;
		tagValues = new ArrayList<TagValue>();
		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			TagValue tagValue = unprocessedTagValues.get(iProp);
			if (tagValue.mValue != null) {
				if (tagValue.mTag.equals("page-data-id"))
					mRowDataId = tagValue.mValue;
				else if (tagValue.mTag.equals("page-data-path"))
					mRowDataPath = tagValue.mValue;
				else if (tagValue.mTag.equals("show-page-indicator")) {
					// accepted but not applied
				} else if (tagValue.mTag.equals("current-page-index")) {
					// Non-numeric text makes parseInt throw NumberFormatException out of this
					// method.
					int rowIndex = Integer.parseInt(tagValue.mValue);
					v.setSelection(rowIndex);
				}
				else {
					// Unrecognised tags are handed back so that a subclass or caller can process
					// them.
					tagValues.add(tagValue);
				}
			}
		}
		return tagValues;
	}
	
	
	public int getCount() {
		return (mAdapter != null) ? mAdapter.getCount() : 0;
	}
		
	@Override
	public boolean isVirtualContainer() {
		return true;
	}

	@Override
	public boolean willScroll(int dx, int dy) {
		return true;
	}

	@Override
	public boolean canScroll() {
		return true;
	}

	
	public void notifyDataSetChanged() {
		execute(this, mObjectList);
	}

	@Override
	public boolean execute(RFObject callerObject, List<RFObject> objectList) {
		RFGalleryView gallery = (RFGalleryView)mView;			
			
		// First run: look up the provider named by the row data id and bind a new adapter to it;
		// later runs only refresh the existing adapter.
		if (mAdapter == null) {
			RFDataProvider provider = (RFDataProvider)RFObject.findObjectById(objectList, this.getRowDataId(), RFDataProvider.class);
			if (provider == null) {
				// Without a provider the widget stays empty, yet the selection below still runs
				// and true is returned.
				Log.e(TAG, "repeater provider not found with id " + this.getRowDataId());
			}
			else {
				mAdapter = new RFAdapter(this, provider, objectList);
				gallery.setAdapter(mAdapter);
			}
		}
		else {			
			mAdapter.notifyDataSetChanged();
		}
		
		// Re-applies the selected item with animation after each bind or refresh.
		gallery.setSelection(this.getSelectedItem(), true);
		return true;
	}

	// creates and lays out one page from the item template, sized to this widget's frame
	@Override
	public RFWidget createView(Context context, int position, RFWidget rfItemTemplate, List<RFObject> objectList) throws XPathExpressionException, RFShortcodeException, Exception {
		RFWidget w = super.createView(context, position, rfItemTemplate, objectList);
		List<TagValue> tags = new ArrayList<TagValue>();
		
		// The layout params take the frame size as given, while the page's own frame uses the size
		// after sizeFromDevice, so the two can differ.
		CGSize size = new CGSize(mFrame.size.width, mFrame.size.height);	
		
		Gallery.LayoutParams params = new Gallery.LayoutParams((int)size.width, (int)size.height);		
		
		size = size.sizeFromDevice();
		
		CGRect bounds = new CGRect(0, 0, size.width, size.height);
		
		w.setFrame(bounds);
		w.setChildLayoutFlag();
		w.setLayoutParams(params);
		// Contents are laid out only after the frame, the layout flag and the params are all set.
		w.layoutWidgetContentsInRect(w.getBounds());
		
		return w;
	}
				
	public boolean applyFunction(String functionName, RFPropertiesImpl props, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception {		
		// Superclass functions take priority; only names the superclass rejects are tried here,
		// and any other name returns false.
		if (super.applyFunction(functionName, props, objectList)) // handles super
			return true;
		else if (functionName.equals("goto-page-index")) {
			// A missing page-index means page 0; the jump to the page is animated.
			int itemIndex = Integer.parseInt(props.getStringProperty("page-index", "0"));
			RFGalleryView gallery = (RFGalleryView) mView;
			gallery.setSelection(itemIndex, true);
		} else
			return false;
		return true;
	}

	public int getContentsWidth() {
		// One page per adapter item, each as wide as the view: 5 pages at a measured width of 320
		// give 1600. This requires the adapter that execute creates.
		return mAdapter.getCount() *  mView.getMeasuredWidth();
	}

	public int getContentsHeight() {
		return mView.getMeasuredHeight();
	}

	public TouchInterceptor getTouchInterceptor() {
		RFGalleryView v = (RFGalleryView)getView();
		return v.getTouchInterceptor();
	}

	public boolean isPageScrolling() {
		return true;
	}

	public int getPageSize() {
		return mView.getMeasuredWidth();
	}

	public int getOrientation() {
		return 0;
	}

	public void handleBounds(boolean fScrolledHorizontalBeforeStart,
			boolean fScrolledHorizontalPastEnd, boolean fScrolledVerticalBeforeStart,
			boolean fScrolledVerticalPastEnd) {
	}

	public int getCurrentPageIndex() {
		return mTopRowIndex;
	}

	public GestureDetector getGestureDetector() {
		return null;
	}
}
