/*
 * Resolves data shortcodes to strings by branching on the kind of object that holds the shortcode.
 * A map widget reads from its own current row, and a selector widget gets one quoted string built
 * from the values or indexes of all its rows. Any other object is treated as a widget inside a
 * list-data parent, which supplies the row, or, for sources other than row and row-index, the
 * source is taken as a provider id and the arguments as an expression evaluated against that
 * provider. Providers are always found by id in the object list passed in.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.views.RFSelector;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFMapWidget;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

/**
 * Implements shortcodes that fetch values from data providers.
 * 
 *
 */
public class RFDataShortcode extends RFShortcode {
    
    protected static final String TAG = "RFDataShortcode";
    
    @Override
    public String execute(String shortcodeSource, String arguments, RFObject rfObject, List<RFObject> objectList) throws RFShortcodeException {

    	// The try covers every branch so that any data provider exception is rethrown as a
    	// shortcode exception carrying the same message.
    	try {
			String result = null;
	    	if (rfObject instanceof RFMapWidget) {
	            RFMapWidget rfMapWidget = (RFMapWidget) rfObject;
	            // For a map widget, sources other than row and row-index leave the result null
	            // instead of throwing, unlike the selector branch.
	            if (shortcodeSource.equals("row-index")) {
	                result =  Integer.toString(rfMapWidget.getCurrentIndex());
	            } else  if (shortcodeSource.equals("row")) {
	            // Look up data item of RFMapWidget
	        	int rowIndex =  rfMapWidget.getCurrentIndex();
	            // The provider and the row path are checked before use so that a misconfigured map
	            // widget fails with a message naming its ids.
	            RFDataProvider dataProvider = rfMapWidget.getDataProvider(objectList);
                if (dataProvider == null)
                    throw new RFShortcodeException("failed to find data provider id = " + rfMapWidget.getRowDataId() + " map widget id = " + rfMapWidget.getId());
                if (rfMapWidget.getRowDataPath() == null)
                    throw new RFShortcodeException("no data path specfied for map widget id = " + rfMapWidget.getId());
	            // The arguments expression is evaluated relative to the row data path, at the map
	            // widget's current index.
	            result = rfMapWidget.getDataProvider(objectList).getStringValue(rfMapWidget.getRowDataPath(), arguments, rowIndex);
	            }
	    	} else if (rfObject instanceof RFSelectorWidget) {
	    		RFSelectorWidget rfSelectorWidget =  (RFSelectorWidget) rfObject;
	    		if (shortcodeSource.equals("row-index")) {
	    			// With no row vector the result stays null; otherwise StringUtil joins the
	    			// entries into one quoted, escaped string.
	    			String[] rowIndexVector = populateSelectorRowIndex(rfSelectorWidget, objectList);
	    			//  Convert to quoted string
	    			if (rowIndexVector != null)
	    			    result = StringUtil.arrayToQuotedString(rowIndexVector, "\\", '\\', '"');
	    		} else if (shortcodeSource.equals("row")) {
	    			String[] rowDataVector = populateSelectorRowData(rfSelectorWidget,  arguments, objectList);
	    			//  Convert to quoted string
	    			if (rowDataVector != null)
	    			    result = StringUtil.arrayToQuotedString(rowDataVector, "\\", '\\', '"');
	    		} else {
	    		    throw new RFShortcodeException("DataShortcode source " + shortcodeSource + " not found");
	    		}
	    	} else {
	    		// Any object other than a map or selector widget is cast to a widget for row and
	    		// row-index, so these two sources need a widget nested in a list-data parent.
	    		if (shortcodeSource.equals("row-index")) {
	            	//  This is  a Widget shortcode
	                RFListDataWidget listData = RFListDataWidget.getParentListData((RFWidget) rfObject);
	                if (listData == null)
						throw new RFShortcodeException("parent repeater of " + ((RFWidget) rfObject).getId() + " not found");
	                // The index comes from the widget's position within its list-data parent, not
	                // from the shortcode arguments.
	                int rowIndex = RFListDataWidget.getListDataIndex((RFWidget) rfObject);
	                result =  Integer.toString(rowIndex);
	            } else  if (shortcodeSource.equals("row")) {
                    RFListDataWidget listData = RFListDataWidget.getParentListData((RFWidget) rfObject);
                    if (listData == null)
                        throw new RFShortcodeException("parent repeater of " + ((RFWidget) rfObject).getId() + " not found");
					int rowIndex = RFListDataWidget.getListDataIndex((RFWidget) rfObject);
					result = getStringVectorValue(listData, rowIndex, arguments, objectList);
                } else {
	            	// Here the shortcode source is used as the provider id and the arguments as
	            	// the reference, so the two are passed in swapped order.
	            	result = getString(arguments, shortcodeSource, objectList);
	            }
	    	}
    	    return result;
    	} catch(RFDataProviderException rfdpex) {
    		throw new RFShortcodeException(rfdpex.getMessage());
    	}
    }

	/**
	 * Takes the provider id and row path from the list-data widget, then delegates to the overload
	 * below.
	 */
	public String getStringVectorValue(RFListDataWidget listData, int rowIndex, String arguments, List<RFObject> objectList) throws RFDataProviderException, RFShortcodeException {
	    String shortcodeSource = listData.getRowDataId();
	    String listDataPath = listData.getRowDataPath();
	    return getStringVectorValue(shortcodeSource, listDataPath, rowIndex, arguments, objectList);
 	}

    public String getStringVectorValue(String shortcodeSource, String listDataPath, int rowIndex, String arguments, List<RFObject> objectList) throws RFDataProviderException, RFShortcodeException {
        // A missing provider is reported with the expression that needed it.
        RFDataProvider sourceProvider = (RFDataProvider) RFObject.findObjectById(objectList, shortcodeSource, RFDataProvider.class);
        if (sourceProvider ==  null) {
            throw new RFShortcodeException("failed to find source provider " + shortcodeSource + " from shortcode reference " + arguments);
        }
        //  Get value by evaluating the expression for the given row
        return sourceProvider.getStringValue(listDataPath, arguments, rowIndex);
    }

	public String getString(String reference, String sourceId, List<RFObject> objectList) throws RFShortcodeException, RFDataProviderException {
		RFDataProvider sourceProvider = (RFDataProvider) RFObject.findObjectById(objectList, sourceId, RFDataProvider.class);
		if (sourceProvider ==  null) {
			throw new  RFShortcodeException("failed to find source provider " + sourceId + " from shortcode reference " + reference);
		}
		// The reference is evaluated against the provider as a whole, with no row path or row
		// index.
		return sourceProvider.getStringValue(reference);							            		
	}

    /**
     * Evaluates an expression over the selector's row data and returns the list
     * of values
     * 
     * @param rfSelectorWidget
     * @param arguments
     * @param objectList
     * @return The list of values
     */
    protected String[] populateSelectorRowData(RFSelectorWidget rfSelectorWidget, String arguments, List<RFObject> objectList) throws RFDataProviderException, RFShortcodeException
    {
        String shortcodeSource = rfSelectorWidget.getRowDataId();
        // The selector's row data id names the provider; the expression is evaluated over every
        // row under its row data path, giving one value per row.
        RFDataProvider sourceProvider = (RFDataProvider) RFObject.findObjectById(objectList, shortcodeSource, RFDataProvider.class);
        if (sourceProvider ==  null) {
        	throw new  RFShortcodeException("failed to find source provider " + shortcodeSource);
        }
        //  Get value(s) by evaluating the expression over the row data
        return sourceProvider.getStringList(rfSelectorWidget.getRowDataPath(), arguments);
    }

    /**
     * Returns the list of row indexes of the selector's row data
     * 
     * @param rfSelectorWidget
     * @param objectList
     * @return The list of row indexes
     * @throws RFDataProviderException 
     * @throws RFShortcodeException 
     */
    protected String[] populateSelectorRowIndex(RFSelectorWidget rfSelectorWidget, List<RFObject> objectList) throws RFDataProviderException, RFShortcodeException
    {
        RFSelector view = (RFSelector) rfSelectorWidget.getView();
        String shortcodeSource = rfSelectorWidget.getRowDataId();
        RFDataProvider sourceProvider = (RFDataProvider) RFObject.findObjectById(objectList, shortcodeSource, RFDataProvider.class);
        if (sourceProvider ==  null) {
        	throw new  RFShortcodeException("failed to find source provider " + shortcodeSource);
        }
        String reference = rfSelectorWidget.getRowDataPath();
        // The row count under the selector's row data path decides how many index entries are
        // built.
        int rowCount = sourceProvider.getCount(reference);
        return StringUtil.countVector(rowCount);
    }

}
