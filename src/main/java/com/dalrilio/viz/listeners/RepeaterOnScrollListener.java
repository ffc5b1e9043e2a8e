/*
 * Fires the repeater widget's page-change actions when a list scroll comes to rest; onScroll does
 * nothing.
 */
package com.dalrilio.viz.listeners;

import android.widget.AbsListView;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.widgets.RFRepeaterWidget;

import java.util.List;

public class RepeaterOnScrollListener implements AbsListView.OnScrollListener {
    protected RFRepeaterWidget mRFRepeaterWidget;
    protected List<RFObject> mObjectList;
    protected final String TAG = "RepeaterOnScrollListener";

    public RepeaterOnScrollListener(RFRepeaterWidget repeaterWidget, List<RFObject> objectList) {
        mRFRepeaterWidget = repeaterWidget;
        mObjectList = objectList;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every return to idle fires both events in this order, whether or not the scroll reached
        // another page, each with the list given at construction.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mRFRepeaterWidget.executeMatchingActions("page-will-change", mObjectList);
            mRFRepeaterWidget.executeMatchingActions("page-changed", mObjectList);
        }
    }
}
