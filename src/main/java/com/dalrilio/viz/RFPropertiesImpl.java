package com.dalrilio.viz;

import android.util.Log;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Implementation class for the RFWidget properties.
 */
public class RFPropertiesImpl {
	/**
	 * Maps each property name to one typed Property. Every setter replaces the whole entry, so
	 * writing an int to a name that held a string changes its type.
	 */
	private final String TAG = "RFPropertiesImpl";
	protected HashMap<String, Property> mPropertyTable;
	
	/**
	 * XML source node associated with this widget.
	 */
    protected Node mSourceNode;
	
	public RFPropertiesImpl() {
		mPropertyTable = new HashMap<String, Property>();
	}
	
	/**
	 * The map is new but the Property objects are shared with that. Their fields are public and
	 * mutable, so a change through either object shows in both. mSourceNode is not copied and
	 * stays null.
	 */
	public RFPropertiesImpl(RFPropertiesImpl that) {
		// do a shallow copy of the property table
		this.mPropertyTable = new HashMap<String, Property>(that.mPropertyTable);
	}
	
	/**
	 * Set the tag values in this widget based on the given list of tag values.
	 * 
	 * @param list
	 *            - list of tag value pairs.
	 */
	public void set(List <TagValue> list) throws RFShortcodeException {			
		// Each value goes through setStringProperty, so shortcode text is parsed here. A later
		// duplicate tag overwrites an earlier one. A parse failure throws and leaves the earlier
		// tags already set.
		for (int iProp=0; iProp < list.size(); iProp++) {
			TagValue tagValue = list.get(iProp);			
			setStringProperty(tagValue.mTag, tagValue.mValue);
		}
	}
	
	/**
	 * Fill in the values of the given tag value pairs from this widget's
	 * properties.
	 * 
	 * @param list
	 *            - list of tag value pairs.
	 */
	public void get(List <TagValue> list) {		
		for (int iProp=0; iProp < list.size(); iProp++) {
			TagValue tagValue = list.get(iProp);
			// A tag with no entry gets null. An int or boolean entry also gives null, because its
			// stringval is never set.
			tagValue.mValue = getStringProperty(tagValue.mTag, null);
		}
	}
	
	/**
	 * Create a list of tag values from the widget.
	 * 
	 * @return - list of tag value pairs that represents the widget.
	 */
	public List<TagValue> toTagValues() {
		List<TagValue> tagValueList = new ArrayList<TagValue>(mPropertyTable.size());
		TagValue tagValue;

		Set<Map.Entry<String, Property>> set = this.mPropertyTable.entrySet();
		Iterator<Map.Entry<String, Property>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Property> entry = iter.next();
			String tag = entry.getKey();
			Property prop = entry.getValue(); 
			// Only entries with a non-null stringval are kept, so int and boolean properties are
			// left out. The order follows HashMap iteration, not insertion order.
			if (prop.stringval != null) {				
				tagValue = new TagValue(tag, prop.stringval);
				tagValueList.add(tagValue);
			}
		}		
		return tagValueList;					
	}	
	
	public String toString() {
		StringBuffer result = new StringBuffer();
  	  	
  	  	Set<Map.Entry<String, Property>> set = this.mPropertyTable.entrySet();
		Iterator<Map.Entry<String, Property>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Property> entry = iter.next();
			String tag = entry.getKey();
			Property value = entry.getValue();
			// The order of the pairs follows HashMap iteration, and a null string property prints
			// as "null".
			result.append(tag + ":" + value + " ");
		}		
		return result.toString();					
  	}
	
	public int size() {
		return mPropertyTable.size();
	}
	
	public Node getSourceNode() {
        return mSourceNode;
    }	
	
	public Set<Map.Entry<String, Property>> entrySet() {
		return mPropertyTable.entrySet();
	}
	
	public boolean getBooleanProperty(String propName, boolean fDefault) {
		boolean result = fDefault;
		Property prop = mPropertyTable.get(propName);
		if (prop != null) {
			// String values are converted through Utility.getBoolean. An integer property reads as
			// false, since its boolval keeps the default.
			if (prop.itype == Property.STRING) {
				result = Utility.getBoolean(prop.stringval); 
			} else {
				result = prop.boolval;
			}
		}
		return result;
	}

	public void setBooleanProperty(String propName, boolean f) {
		Property prop = new Property(f);		
		this.mPropertyTable.put(propName, prop);
	}

	/**
	 * Gets the integer property from the property table.
	 * @param propName - the name of the property.
	 * @param iDefault - the default value use if there is no property in the table with the given name.
	 * @return the value of the property or the iDefault value if the property is not set.
	 */
	public int getIntegerProperty(String propName, int iDefault) {
		int iValue = iDefault;
		Property prop = mPropertyTable.get(propName);
		if (prop != null) {
			// A type mismatch is only logged. ival is still returned, so a string or boolean
			// property yields 0, not iDefault.
			if (prop.itype != Property.INTEGER) {
				Log.e(TAG, "getIntegerProperty name = " + propName + 
						" wrong type = " + prop.itype);
			}
			iValue = prop.ival;			 
		}
		return iValue;
	}
	
	/**
	 * Set an integer property in the property table.
	 * @param propName
	 * @param i
	 */
	public void setIntegerProperty(String propName, int i) {
		Property prop = new Property(i);		
		this.mPropertyTable.put(propName, prop);
	}
	
	public String getStringProperty(String propName, String sDefault) {
		String result = sDefault;
		Property prop = mPropertyTable.get(propName);
		if (prop != null) {
			// A type mismatch is only logged. An int or boolean property returns a null stringval,
			// not sDefault.
			if (prop.itype != Property.STRING) {
				Log.e(TAG, "getStringProperty name = " + propName +
						" wrong type = " + prop.itype);
			}
			result = prop.stringval;
		}
		return result;
	}
		
	public String getStringProperty(String propName, RFObject rfobject,
			List<RFObject> objectList, String sDefault) throws RFShortcodeException {
		String result = sDefault;
		Property prop = mPropertyTable.get(propName);
		if (prop != null) {
			if (prop.itype != Property.STRING) {
				Log.e(TAG, "getStringProperty name = " + propName +
						" wrong type = " + prop.itype);
			}
			// If we have a shortcode expression use it.
			if (prop.mExpr != null) {
				result = prop.mExpr.eval(rfobject, objectList);
			} else {
				result = prop.stringval;
			}
		}
		return result;
	}
	
	public void setStringProperty(String propName, String s, ShortcodeExpr expr) throws RFShortcodeException {		
		Property prop = new Property(s, expr);
		this.mPropertyTable.put(propName, prop);
	}
	
	public void setStringProperty(String propName, String s) throws RFShortcodeException {
		Property prop;
		// Shortcode text is parsed once, here at set time; later reads only evaluate the stored
		// expression. Any parse error propagates before the table is changed.
		if (RFShortcode.isShortcode(s)) {
			ShortcodeExpr expr = ShortcodeExpr.parseSubstitution(s);
			prop = new Property(s, expr);
		} else { 
			prop = new Property(s);
		}
		this.mPropertyTable.put(propName, prop);
	}
	
	/**
	 * Clear all of the properties.
	 */
	public void clear() {		
		mPropertyTable.clear();
	}
		
	/**
	 * itype says which one of ival, stringval or boolval is meaningful. The other two keep their
	 * defaults of 0, null and false.
	 */
	public class Property { 
		public final static int INTEGER = 1;
		public final static int STRING = 2;
		public final static int BOOLEAN = 4;
		
		public int itype = STRING;
		public int ival=0;
		public String stringval=null;
		public boolean boolval=false;
		public ShortcodeExpr mExpr=null; 
	  	public Property(int ival) {
	  		this.ival = ival;
	  		this.itype = INTEGER;
	  	}
	  	
	  	public Property(String sval) {
	  		this.stringval = sval;
	  		this.itype = STRING;
	  	}
	  	
	  	public Property(String sval, ShortcodeExpr expr) {
	  		this.stringval = sval;
	  		this.mExpr = expr;
	  		this.itype = STRING;
	  	} 	
	  	
	  	public Property(boolean boolval) {
	  		this.boolval = boolval;
	  		this.itype = BOOLEAN;
	  	}  	 

	  	public String toString() {
	  		String result;
	  		switch (this.itype) {
	  			case INTEGER:
	  				result = Integer.toString(this.ival);
	  				break;
	  			case STRING:
	  				// For a string property holding null this returns null, not the text "null".
	  				result = this.stringval;
	  				break;
	  			case BOOLEAN:
	  				result = Boolean.toString(this.boolval);
	  				break;
	  			default:
	  				result = "unknown";
	  				break;
	  		}
	  		return result;
	  	}
	}
}
