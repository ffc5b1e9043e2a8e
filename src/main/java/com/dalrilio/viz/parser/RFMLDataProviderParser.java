package com.dalrilio.viz.parser;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML parser to parse child tags of a <datasources> tag.
 * 
 * Each child tag creates an RFDataProvider, whose properties, request headers,
 * submit values and actions are collected and which is then registered with the parser.
 */
public class RFMLDataProviderParser extends DefaultHandler {

	protected final String TAG = "RFMLDataProviderParser";
	
	protected RFMLParser mParser = null;
	protected RFDataProvider mCurrentDataProvider;
	protected List<RFObject> mObjectList;
	protected List<TagValue> mTagValues;
	protected List<RFAction> mActionList;
	protected String mPropertyPrefix;
	protected String mEndTag;
	
	/**
	 * Construct an instance to parse child tags of a <datasources> tag.
	 * 
	 * @param parser the RFMLParser instance parsing the RFML document
	 * @param objectList current set of defined objects
	 */
	public RFMLDataProviderParser(RFMLParser parser, List<RFObject> objectList) {
		mParser = parser;
		mPropertyPrefix = null;
		mObjectList = objectList;
	}
	
	/**
	 * Handle a start xml tag found in the RFML document
	 * 
	 * @param nsURI the namespace found in RFML document
	 * @param localName the local name found in RFML document
	 * @param rawName the raw name found in RFML document
	 * @param attributes the collected attributes for the current xml tag from the RFML document 
	 */
	@Override
	public void startElement(String nsURI, String localName, String rawName, Attributes attributes) {
		// Properties inside <request_headers> are prefixed, e.g. name="Accept" becomes
		// "request_header.Accept".
		if (localName.equals("request_headers")) {
			mPropertyPrefix = "request_header";
		} else if (localName.equals("submit_values")) {
			mPropertyPrefix = "submit_value";
		} else if (localName.equals("property")) {
			TagValue tagValue = 
					RFMLParseProperties.parsePropertyAttributes(mPropertyPrefix, attributes);
			mParser.pushHandler(new RFMLParseProperties(mParser, tagValue, mTagValues));
		} else if (localName.equals("actions")) {
			// Actions go into the current provider's own list. Before any provider tag that list
			// is null, so RFMLActionParser drops them.
			mParser.pushHandler(new RFMLActionParser(mParser, mActionList));
		} else {
			// Any other tag is taken as a data provider type. A null result is only logged, so its
			// end tag later registers nothing.
			mCurrentDataProvider = RFObjectFactory.createDataProvider(mParser.getActivity(), localName, mObjectList);
			if (mCurrentDataProvider != null) {
				String id = attributes.getValue("id");
				mCurrentDataProvider.setId(id);
				mEndTag = localName;
				// Each provider gets fresh lists, so properties and actions never carry over to
				// the next provider.
				mTagValues = new ArrayList<TagValue>();
				mActionList = new ArrayList<RFAction>();
			} else {
				Log.e(TAG, "data provider not found for RFML element name " + localName);
			}
		}
	}
	
	/**
	 * Handle an end xml tag found in the RFML document
	 * 
	 * The end of a data provider tag registers the data provider with the parser; the end
	 * of the <datasources> tag returns control to the previous handler.
	 */
	@Override
	public void endElement(String nsURI, String localName, String rawName) {
		if (localName.equals(mEndTag)) {
			if (mCurrentDataProvider != null) {
				mCurrentDataProvider.setTagValues(mTagValues);
				mCurrentDataProvider.addActionList(mActionList);
				// Providers reach the object list only when createViewAndDataProviders appends the
				// parser's list.
				mParser.addDataProvider(mCurrentDataProvider);  // we need mParser here, not mObject List.
				mCurrentDataProvider = null;
				mTagValues = null;
				mActionList = null;
				// The next provider starts without a leftover header or submit prefix.
				mPropertyPrefix = null;
			}
		} else if (localName.equals("datasources")) {
			mParser.popHandler();  // parsing of the <datasources> section is finished
		} else if (localName.equals("request_headers") || localName.equals("submit_values")) {
			mPropertyPrefix = null;
		}
	}
}
