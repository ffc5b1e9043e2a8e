/*
 * Resolves a form field value by id. A matching object in the shared object list is asked first,
 * and the static table filled by addFormValue is used only when no object carries that id. The
 * table is static, so every handler instance and caller shares it until clearForm empties it.
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class RFFormShortcode extends RFShortcode {
	static Hashtable<String, String> sFormValues = new Hashtable<String, String>();
	
	public static void addFormValue(String id, String value) {
		// Null values are dropped because Hashtable.put throws NullPointerException on a null
		// value.
		if (value != null)
			sFormValues.put(id, value);
	}

	public static String getFormValue(String id, List<RFObject> objectList)
			throws RFShortcodeException {
		String strResult;

		// The list's monitor is held while iterating, so this scan coordinates with any other code
		// that locks the same list.
		synchronized (objectList) {
			for (RFObject rfObject: objectList) {
				if (rfObject.getId() == null)
					continue;
				
				if (rfObject.getId().equals(id)) {
					strResult = rfObject.getFormValue();
					return strResult;
				}
			}
		}

		// if the object has not been created yet, the value stored
		// in the form has to be looked up in the FormValues hash
		strResult = sFormValues.get(id);
		// An unknown id is logged and yields "", so callers never receive null from this method.
		if (strResult == null) {
			Log.e("RFShortcode", "getFormValue id = " + id + " value is null");
			strResult = "";
		}
		return strResult;
	}

	public static void clearForm() {
		sFormValues.clear();
	}

	@Override
	public String execute(String source, String arguments, RFObject rfObject,
			List<RFObject> objectList) throws RFShortcodeException {
		return getFormValue(source, objectList);
	}
}
