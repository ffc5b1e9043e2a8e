/*
 * Returns as a string the row count that a data provider reports for an expression; the shortcode
 * source is the provider's id, looked up in the given object list, and the arguments hold the
 * expression whose length is measured.
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

/**
 * Implements the shortcode that fetches the number of rows of a data provider.
 * 
 *
 */
public class RFDataRowCountShortcode extends RFShortcode {
    
    protected static final String TAG = "RFDataShortcode";
    
    @Override
    public String execute(String shortcodeSource, String arguments, RFObject rfObject, List<RFObject> objectList) throws RFShortcodeException {
		String result = null;
        RFDataProvider sourceProvider =  (RFDataProvider) RFObject.findObjectById(objectList, shortcodeSource, RFDataProvider.class);
        if (sourceProvider ==  null) {
        	throw new  RFShortcodeException("failed to find source provider " + shortcodeSource + " from shortcode reference " + arguments);
        }
        //  Check if source provider is  populated
        if (sourceProvider.getXMLData() == 0) {
        	// A provider with no data yet is not an error: the failure is only logged and the
        	// shortcode resolves to null.
        	Log.e(TAG, "source provider " + sourceProvider.getId() + " is not ready to populate expression " + arguments);
        //  No data yet - result is null
        	result = null;
        } else {
	        try {
	        	int length = sourceProvider.getLengthValue(arguments);
	        	result = Integer.toString(length);
	    	} catch (Exception e) {
	    		// Any failure while measuring becomes a shortcode exception whose message carries
	    		// only the expression, so the original cause's message is not kept.
	    		throw new RFShortcodeException("failed to evaluate xpath expression " + arguments);
	        }
        }

        return result;
    }

}
