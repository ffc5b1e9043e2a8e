/*
 * Feeds a list view with rows built from a list-data widget's template, with the row count taken
 * from a data provider. getCount asks the provider how many rows lie at the widget's row data path
 * and keeps that number in mCount until resetCount sets it back to -1. getView builds a new row
 * through createView when no view is offered for reuse. Otherwise it refills the reused row only
 * when that row was last filled for a different position.
 */
package com.dalrilio.viz.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * Adapter for RFListDataWidget class.
 * 
 */
public class RFAdapter extends BaseAdapter {

	protected static String TAG = "RFRepeaterAdapter";

	protected RFDataProvider mProvider;

	protected RFListDataWidget mListDataWidget;
	
	protected List<RFObject> mObjectList;

	/**
	 * Row count cached from the provider; -1 means it has not been fetched yet.
	 */
	protected int mCount;

	public RFAdapter(RFListDataWidget listDataWidget, RFDataProvider provider,
			List<RFObject> objectList) {
		if (provider == null) {
			Log.e(TAG, "RepeaterAdapter must have a data provider");
		}
		mProvider = provider;
		mListDataWidget = listDataWidget;
		mObjectList = objectList;
		mCount = -1;
	}

	public int getCount() {
		if (mCount == -1) {
			String reference = mListDataWidget.getRowDataPath();

			// Get the size of the row collection
			try {
				// On failure 0 is returned but mCount stays -1, so the next call asks the provider
				// again.
				mCount = mProvider.getCount(reference);
				return mCount;
			} catch (RFDataProviderException rfdpex) {
				Utility.LogException(TAG, rfdpex);
				Log.e(TAG, "XPath reference failed with repeater widget " + mListDataWidget.getId()
						+ " reference = " + reference);
				return 0;
			}
		} else {
			return mCount;
		}
	}

	public RFDataProvider getProvider() {
		return mProvider;
	}

	/**
	 * Makes the next getCount query the provider instead of using the cached count.
	 */
	public void resetCount() {
		mCount = -1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		// The position itself serves as the row id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		// No view to recycle, so a new row is built from the template widget. Any failure is
		// logged and an empty view stands in for the row, as a list view needs a view for it.
		if (convertView == null) {
			RFWidget rfRootWidget;

			try {
				rfRootWidget = mListDataWidget.createView(parent.getContext(), position, 
						mListDataWidget.getTemplateWidget(), mObjectList);
				if (rfRootWidget == null || rfRootWidget.getView() == null) {
					Log.e(TAG, "root widget is null");
				}
				v = rfRootWidget.getView();
			} catch (XPathExpressionException xpex) {
				Utility.LogException(TAG, xpex);
				v = null;
			} catch (RFShortcodeException rfsex) {
				Utility.LogException(TAG, rfsex);
				v = null;
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
				v = null;
			}
			if (v == null) {
				v = new View(parent.getContext());
			}
		} else {
			
			// A recycled view must implement RFWidgetHolder, since this cast sits outside the try
			// block and would throw.
			RFWidgetHolder widgetHolder = (RFWidgetHolder)convertView;
			RFWidget rfWidget = widgetHolder.getWidget();
			try {
				// Refilling is skipped when the widget already shows this row; for example, a view
				// last filled for row 3 and reused for row 3 is returned as it is.
				if(rfWidget.getChildIndex() != position){
					mListDataWidget.populateView(rfWidget, position, mObjectList);
				}
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
			}
			
			v = convertView;
		}
		return v;
	}

}
