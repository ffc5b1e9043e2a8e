package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

/**
 * Base class for widgets that display a list of data items, each populated from a template widget.
 */
public abstract class RFListDataWidget extends RFDataWidget implements RFWidgetContainer {

	// Tags that would cause this widget to be "autoexecuted" in method setProperties(), if they are specified in potential-values argument
	private final String LIST_DATA_AUTOEXEC_TAGS[] = { "row-data-id", "row-data-path", "page-data-id", "page-data-path" }; 

	protected static final String TAG = "RFRepeaterWidget";

	protected int mSelectedItem = 0;

	/**
	 * This is the widget that serves as the template for populating each item.
	 */
	protected RFWidget mItemTemplate = null;

	public RFListDataWidget(Activity activity, String strId, List<RFObject> objectList) {
		super(activity, strId, objectList);
	}

	public int getSelectedItem() {
		return mSelectedItem;
	}

	public void setSelectedItem(int nSelectedItem) {
		mSelectedItem = nSelectedItem;
	}

	public int getFirstVisiblePosition() {
		// This requires mView to be an AdapterView. Any other view type throws ClassCastException.
		return ((AdapterView<?>)mView).getFirstVisiblePosition();
	}


	/*  (non-Javadoc)
	 * @see com.dalrilio.viz.widgets.RFWidget#setOnTouchListener(android.view.View.OnTouchListener)
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		// Store on widget for later delegation to children
		mOnTouchListener = onTouchListener;
	}

	/**
	 * 
	 * @param rfItem
	 */
	public void setTemplateWidget(RFWidget rfItem) {
		mItemTemplate  = rfItem;
	}

	/**
	 * 
	 * @return
	 */
	public RFWidget getTemplateWidget() {
		return mItemTemplate;
	}


	/* (non-Javadoc)
	 * @see com.dalrilio.viz.widgets.RFWidget#autoExecute(java.util.List)
	 */
	@Override
	public boolean autoExecute(List<TagValue> listPotentialValues) {  
		// Either "row-data-id" or "row-data-path" in the potential values is enough to trigger
		// auto-execution.
		return TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS, listPotentialValues) != null;
	}


	/**
	 * Get the nearest parent list data widget
	 */
	public static RFListDataWidget getParentListData(RFWidget rfWidget) {
		// A list data widget returns itself. Otherwise getUpdateParent is followed upward, and
		// null is returned if no list data ancestor exists.
		RFListDataWidget containerView = null;
		if (rfWidget instanceof RFListDataWidget)
			containerView = (RFListDataWidget)rfWidget;
		else  {
			while (true) {
				RFWidget rfParent = rfWidget.getUpdateParent();
				if (rfParent == null)
					break;
				else if (rfParent instanceof RFListDataWidget) {
					containerView = (RFListDataWidget)rfParent;
					break;
				}
				else
					rfWidget = rfParent; // Go up a level and keep looking
			}
		}

		return containerView;
	}

	/**
	 * 
	 * @param strMember   member reference string to check
	 * @return
	 */
	public static boolean isRepeaterReference(String strMember) {
		// strMember must not be null.
		return strMember.equals("row") || strMember.equals("row-index");
	}

	/**
	 * 
	 * @param rfWidget
	 */
	public void clearActions(RFWidget rfWidget) {
		// The widget's own actions are cleared before its subwidgets, depth-first.
		rfWidget.clearActions();
		if (rfWidget instanceof RFWidgetContainer) {
			RFWidgetContainer rfWidgetContainer = (RFWidgetContainer)rfWidget;
			RFWidget listSubwidgets[] = rfWidgetContainer.getSubwidgets();
			for (RFWidget rfItemChild : listSubwidgets)
				clearActions(rfItemChild);
		}
	}

    /**
     * Get the nested list data index
     * 
     * The first list data parent of this widget is used.
     * -1 will be returned if there is no container list data.
     */
	public static int getListDataIndex(RFWidget rfWidget)
	{
        // For a descendant, the index returned is the child index of the ancestor directly under
        // the list, not the widget's own. For list > row(childIndex 3) > label, the label gives 3.
        int lIndex = -1;
        if ( rfWidget instanceof RFListDataWidget ) 
        {
            RFListDataWidget repeaterWidget = (RFListDataWidget) rfWidget;
            lIndex = repeaterWidget.getSelectedItem();
        }
        else
        {
            while (true) {
                RFWidget rfParent = rfWidget.getUpdateParent();
                if (rfParent == null)
                    break;
                else if (rfParent instanceof RFListDataWidget) {
                    lIndex = rfWidget.getChildIndex();
                    break;
                }
                else
                    rfWidget = rfParent; // Go up a level and keep looking
            }
        }
        return lIndex;
	}

    /**
     * Set up references from the shortcodes in the tag values of a list item
     *
     * @param rfItem Item to be processed
     * @param objectList   list of objects, used for nested references (if any)
     * @return count of "bindable" items contained by this template
     */
	public int setRepeaterReferencesFromShortcodes(RFWidget rfItem, List<RFObject> objectList) {

		return setReferencesFromShortcodes(rfItem.getTagValues(), objectList);

	}


	/**
	 * Create a view, binding any items that can be bound
	 * 
	 * @param context    context used to realize the view
	 * @param position    position in the list
	 * @param rfItemTemplate    template item that is to be copied and displayed at the given position
	 * @param objectList   list of objects, used for nested references (if any)
	 */
	public RFWidget createView(Context context, int position, final RFWidget rfItemTemplate, List<RFObject>objectList) throws XPathExpressionException, RFShortcodeException, Exception {
        
		LoadView.setInParseView(true);
		// The template is copied so that each row gets its own widgets and the template stays
		// unbound.
		RFWidget rfItem = rfItemTemplate.copy();     // copy the template
		rfItem.setParent(this);
		// Parent and position are set before realizeView, so realization and the property pass
		// below already see this row's place in the list.
		rfItem.setChildIndex(position);
		rfItem.realizeView(context, objectList);
		rfItem.setPropertiesRecursively(); // Force update of any bindable properties on the item
		LoadView.setInParseView(false);
        

		return rfItem;
	}

	/**
	 * Populate the view for the given position
	 * @throws RFShortcodeException 
	 */
	public void populateView(RFWidget rfWidget, int position, List<RFObject>objectList) throws RFShortcodeException {

        // This counter is static, so it is shared with any other code updating it while this runs.
        RFObject.cumulativeTimeMsec = 0;    // Set time counter to zero
        long start = System.currentTimeMillis();

        // Apply the template values only if the row changed
        if (rfWidget.getChildIndex() != position) 
        {
            rfWidget.setChildIndex(position);

            // Populate the view
            recursivelyPopulateView(rfWidget, mItemTemplate, objectList);
            LoadView.setTopLevelRefreshWidget(rfWidget, null);
        }

        // Time message
        long end = System.currentTimeMillis();
        Log.d(LoadView.TAG_TIME, "populateView time = " + (end-start) + " msec setProperties time " + RFObject.cumulativeTimeMsec + " msec");
	}

	protected void recursivelyPopulateView(RFWidget rfItem, RFWidget rfItemTemplate, List<RFObject>objectList) throws RFShortcodeException {
		// Use the template's properties
		List<TagValue> templateValues = rfItemTemplate.getTagValues();  
		
		// Kill any old binding data in this list, or it will remain in place and prevent rebinding
		TagValue.clear(templateValues);
		
		// Make sure this item gets re-inited, now that we know our index
		rfItem.init();
		
		// Expressions are not executed here
		rfItem.setProperties(templateValues, true, false);

		// If it is a container, populate its children from the matching template children
		if (rfItem instanceof RFWidgetContainer) {
			RFWidgetContainer rfContainer = (RFWidgetContainer)rfItem;
			// If the item is a container, its template must be one too, or this cast throws.
			RFWidgetContainer rfTemplateContainer = (RFWidgetContainer)rfItemTemplate;
			RFWidget listSubwidgets[] = rfContainer.getSubwidgets();
			RFWidget listTemplateWidgets[] = rfTemplateContainer.getSubwidgets();
			
			// Expects the same number of children in the item as in the template
			for (int ii = 0; ii < listSubwidgets.length; ii++) { 
				recursivelyPopulateView(listSubwidgets[ii], listTemplateWidgets[ii], objectList);
			}
		}
	}

	
	@Override
	public void refreshProperties() {
		// First update our own properties
		super.refreshProperties();

		// Then directly loop over the children
		RFWidget listSubwidgets[] = getSubwidgets();
		if (listSubwidgets != null)
			for (RFWidget rfChild : listSubwidgets)
				rfChild.refreshProperties();
	}

	@Override
	public RFWidget[] getSubwidgets() {
		// Item views always derive from WidgetHolder
		RFWidget listSubwidgets[] = null;
		// With no view there are no children, and null is returned rather than an empty array.
		if (mView == null)
			listSubwidgets = null;
		else {
			ViewGroup vgItem = (ViewGroup)mView;
			int cChildren = vgItem.getChildCount();
			listSubwidgets = new RFWidget[cChildren];
			for (int ii = 0; ii < cChildren; ii++) {
				View view = vgItem.getChildAt(ii);
				// Every child view must implement RFWidgetHolder, or this cast throws
				// ClassCastException.
				RFWidgetHolder viewHolder = (RFWidgetHolder)view;
				listSubwidgets[ii] = viewHolder.getWidget();
			}
		}
		return listSubwidgets;
	}

	/* (non-Javadoc)
	 * @see com.dalrilio.viz.interfaces.RFWidgetContainer#addSubview(com.dalrilio.viz.widgets.RFWidget)
	 */
	@Override
	public void addSubview(RFWidget rfWidget) {
		// Silently ignore request to add children
	}

	/* (non-Javadoc)
	 * @see com.dalrilio.viz.interfaces.RFWidgetContainer#removeSubview(com.dalrilio.viz.widgets.RFWidget)
	 */
	@Override
	public void removeSubview(RFWidget rfWidget) {
		// Silently ignore request to remove children
	}

	/* (non-Javadoc)
	 * @see com.dalrilio.viz.widgets.RFView#recycleBitmap()
	 */
	@Override
	public void recycleBitmap() {
		// Recycle the bitmaps used by the children
		RFWidget listSubwidgets[] = getSubwidgets();
		if (listSubwidgets != null)
			for (RFWidget rfChild : listSubwidgets)
				rfChild.recycleBitmap();
	}

	/* (non-Javadoc)
	 * @see com.dalrilio.viz.widgets.RFView#restoreBitmap()
	 */
	@Override
	public void restoreBitmap() {
		// Restore the bitmaps used by the children
		RFWidget listSubwidgets[] = getSubwidgets();
		if (listSubwidgets != null)
			for (RFWidget rfChild : listSubwidgets)
				rfChild.restoreBitmap();
	}

	//------------------------------------  Abstract member methods --------------------------------

	public abstract int getCount();
    public abstract void notifyDataSetChanged();

    //----------------------------------  VectorLookup (cache) mgmt ------------------------------------
    protected class VectorLookup {

        public String[] mVector;
        public NodeList mNodeList;
        public int mCount;

        /**
         * Create and size it
         * @param nodeList
         */
        public VectorLookup(NodeList nodeList) {
            // There is one slot per node, so a 5-node list gives 5 null entries. mCount starts at
            // 0.
            int length = nodeList.getLength();
            mVector = new String[length];
            mCount = 0;
        }

    }

	/**
	 * This does nothing here. Subclasses that keep a cache may override it.
	 */
	public void clearCache(String rowDataValuesPath) {
		// No default behavior yet
	}
}
