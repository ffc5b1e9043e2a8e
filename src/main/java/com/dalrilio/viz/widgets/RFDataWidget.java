package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Widget fed by a data provider named through "row-data-id".
 */
public abstract class RFDataWidget extends RFWidget {
	public RFDataWidget(Activity activity, String name, List<RFObject> objectList) {
		super(activity, name, objectList);
	}

    public String getRowDataId() {
        return mRowDataId;
    }
    
    public String getRowDataPath() {
        return mRowDataPath;
    }
	
	@Override
	public boolean autoExecute(List<TagValue> tagValues) {
		// Auto-executes when either row-data tag is present.
		return (TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS, tagValues) != null);
	}
	
	private final String[] LIST_DATA_AUTOEXEC_TAGS = new String[]{"row-data-id", "row-data-path"};

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, 
			boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		TagValue tagValue;
		List<TagValue> unprocessedTagValues;

		unprocessedTagValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);
		
		ArrayList<TagValue> currUnprocessedTagValues = new ArrayList<TagValue>();
		// Only handle the row data tags here; return the others
		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			tagValue = unprocessedTagValues.get(iProp);

			// Null values are skipped, so a previously set id or path stays in place.
			if (tagValue.mValue == null) {
				continue;
			}

			if (tagValue.mTag.equals("row-data-id")) {
				mRowDataId = tagValue.mValue;
			}
			else if (tagValue.mTag.equals("row-data-path")) {
				mRowDataPath = tagValue.mValue;	
			}
			else {
				// Add this to list to be handled by the caller
				currUnprocessedTagValues.add(tagValue);
			}
		}
		
		return (currUnprocessedTagValues);
	}
	
	/**
	 * isDataReference returns TRUE if the value is one of the "magic" values which will retrieve 
	 * 	current record data.
	 *
	 * @param value Text to be checked, which may be a magic value
	 * @return TRUE if value is one of the magic values
	 */
	public static boolean isDataReference(String value) {
		// Throws NullPointerException on a null value; the comparison is case-sensitive.
		return ( value.equals("row") || value.equals("row-index"));
	}

	
	public static boolean addReferences(List<RFObject> objectList) {
		RFObject parent;

		boolean fOK = true;
		// The lock is held for the whole scan, so other code synchronizing on the list cannot
		// change it mid-iteration.
		synchronized (objectList) {
			Iterator iter = objectList.iterator();
			while (iter.hasNext()) {
				RFObject object = (RFObject) iter.next();
				if (object instanceof RFDataWidget) {
					RFDataWidget rfDataWidget= (RFDataWidget) object;
					
					// Only an RFDataProvider with the matching id qualifies as the parent.
					parent = RFObject.findObjectById(objectList, rfDataWidget.getRowDataId(), RFDataProvider.class);
					
					if (parent != null) {
						// Found the parent? Add this.
						parent.addUpdateChild(rfDataWidget);
					}
					else {
						Log.e("RFWidget", "failed to find datasource "+rfDataWidget.getRowDataId()+" referered to by "+rfDataWidget.getId());
						// A missing provider does not stop the scan; the remaining widgets are
						// still linked, and false is returned at the end.
						fOK = false;
					}
				}				
			}
		
			return (fOK);
		}
	}
	
	protected String mRowDataId = null;		// ID of the data provider, set from "row-data-id"
	protected String mRowDataPath = null;	// set from "row-data-path"
	
}
