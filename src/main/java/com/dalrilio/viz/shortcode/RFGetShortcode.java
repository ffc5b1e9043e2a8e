/*
 * Reads one property from a chosen object and returns it as the shortcode's text. The source
 * selects the object: "view" means the activity's main widget, "user-widget" means the nearest
 * enclosing user widget, and anything else is an object id. The arguments name the property. The
 * pair "view"/"is-root" answers "YES" or "NO" without reading any property.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;

import java.util.ArrayList;
import java.util.List;

public class RFGetShortcode extends RFShortcode {
	protected static final String TAG = "RFGetShortcode";

	public String execute(String source, String arguments, RFObject rfObject,
			List<RFObject> objectList) throws RFShortcodeException {
		RFObject getObject;

		if (source.equals("view")) {
			if (arguments.equals("is-root")) {
				return (LoadView.isRootView() ? "YES" : "NO");
			}
			// The cast throws ClassCastException if the context object's activity does not
			// implement RFActivityInterface.
			RFActivityInterface rfActivity = (RFActivityInterface) rfObject
					.getActivity();
			LoadView lv = rfActivity.getLoadView();
			getObject = lv.getMainWidget(); 
		} else if (source.equals("user-widget")) {
			// find the most enclosing user-widget
			getObject = rfObject.findParentUserWidget();
		} else {
			getObject = RFObject.findObjectById(rfObject, objectList, source);
		}
		if (getObject == null) {
			throw new RFShortcodeException("get shortcode source = " + source
					+ " not found");
		}
		List<TagValue> valueList = new ArrayList<TagValue>();
		// The result is read back from this TagValue after getProperties, so it stays null unless
		// that call sets it.
		TagValue value = new TagValue(arguments, null);
		valueList.add(value);
		getObject.getProperties(valueList);
		return value.mValue;
	}
}
