package com.dalrilio.viz.parser;

import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML parser to parse child tags of an <actions> tag.
 * 
 * Each child tag creates an RFAction, whose properties are collected from
 * nested <property> tags and added to the supplied action list.
 * 
 * @see RFAction
 */
public class RFMLActionParser extends DefaultHandler {

	protected final String TAG = "RFMLActionParser";
	
	protected RFMLParser mParser = null;
	protected String mEndTag;
	protected RFAction mCurrentAction;
	protected List<TagValue> mTagValues;
	protected List<RFAction> mActionList;
	protected String mCurrentPrefix;
	
	/**
	 * Construct an instance to parse child tags of an <actions> tag.
	 *  
	 * @param parser the RFMLParser instance parsing the RFML document
	 * @param actionList the list of RFActions to add to
	 */
	public RFMLActionParser(RFMLParser parser, List<RFAction> actionList) {
		mParser = parser;
		mActionList = actionList;
		mCurrentPrefix = null;
	}
	
	/**
	 * Handle a start xml tag found in the RFML document
	 * 
	 * @see RFAction
	 * 
	 * @param nsURI the namespace found in RFML document
	 * @param localName the local name found in RFML document
	 * @param rawName the raw name found in RFML document
	 * @param attributes the collected attributes for the current xml tag from the RFML document 
	 */
	@Override
	public void startElement(String nsURI, String localName, String rawName, Attributes attributes) {
		// Properties go into the current action's list. Before the first action tag that list is
		// null, so RFMLParseProperties reads the property but adds it nowhere.
		if (localName.equals("property")) {
			TagValue tagValue = 
					RFMLParseProperties.parsePropertyAttributes(mCurrentPrefix, attributes);
			mParser.pushHandler(new RFMLParseProperties(mParser, tagValue, mTagValues));
		} else if (localName.equals("values")) {
			// Inside <values>, property names take a "values." prefix, e.g. name="key" becomes
			// "values.key".
			mCurrentPrefix = "values";
		} else {
			String selectorTag = attributes.getValue("on");
			String condition = attributes.getValue("if");
			try {
				RFAction rfAction = RFObjectFactory.createAction(localName, selectorTag, condition);
				// A null result leaves the current action, its end tag and its property list
				// unchanged.
				if (rfAction != null) {
					mCurrentAction = rfAction;
					mEndTag = localName;
					mTagValues = new ArrayList<TagValue>();
				}
			} catch (RFActionException rfaex) {
				Utility.LogException(TAG, rfaex);
			}
		}
	}
	
	/**
	 * Handle an end xml tag found in the RFML document
	 * 
	 * The end of an action tag adds the action to the action list; the end of the
	 * <actions> tag returns control to the previous handler.
	 */
	@Override
	public void endElement(String nsURI, String localName, String rawName) {
		if (localName.equals(mEndTag)) {
			// With no list supplied, the action is still built and cleared but never kept.
			if (mActionList != null) {
				mCurrentAction.setTagValues(mTagValues);
				mActionList.add(mCurrentAction);
			}
			mCurrentAction = null;
			mEndTag = null;
			mTagValues = null;
		} else if (localName.equals("actions")) {
			mParser.popHandler();  // parsing of the <actions> section is finished
		} else if (localName.equals("values")) {
			// Later properties outside <values> get no prefix again.
			mCurrentPrefix = null;
		}
	}
}
