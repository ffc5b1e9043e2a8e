package com.dalrilio.viz.parser;

import android.util.Log;

import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML parser to parse properties.
 * 
 * A <property> tag defines a tag/value pair for the enclosing RFML element. The text
 * of the tag is collected and, when the tag ends, either parsed as a shortcode or
 * stored as the plain value, and the property is added to the supplied list.
 */
public class RFMLParseProperties extends DefaultHandler {

	protected static final String TAG = "RFMLParseProperties";
	
	protected List<TagValue> mTagValueList;
	protected TagValue mCurrentTagValue;
	protected TagValue mTagValue = null;
	protected RFMLParser mParser = null;
	protected StringBuffer mValueBuffer;
	
	/**
	 * Construct an instance to parse properties.
	 * 
	 * @param parser the RFMLParser instance parsing the RFML document
	 * @param tagValue the current property to add to
	 * @param tagValueList the list of properties to add to
	 */
	public RFMLParseProperties(RFMLParser parser, TagValue tagValue, List<TagValue> tagValueList) {
		// tagValue is null when the property's device does not match. Its text is then ignored and
		// nothing is added, but the end tag still pops this handler.
		mCurrentTagValue = tagValue;
		mTagValueList = tagValueList;
		mParser = parser;
		mValueBuffer = new StringBuffer();
	}
	
	/**
	 * Return the internal list of properties managed by this object.
	 * 
	 * @return the internal list of properties
	 */
	public List<TagValue> getTagValues() {
		return mTagValueList;
	}
	
	/**
	 * Parse a property in an RFM document.
	 * 
	 * A property looks like &lt;property name="reversed" device="iphone" orientation="portrait" if="condition"&gt;shortcode&lt;/property&gt;,
	 * and basically contains a tag (name), device, orientation, if, and value. This will turn it 
	 * into a TagValue object.
	 * 
	 * @param prefix the base tag to append to this property
	 * @param attributes the collected attributes for the current xml tag from the RFML document
	 * @return the TagValue object for this property, or null if the current device isn't a match
	 */
	public static TagValue parsePropertyAttributes(String prefix, Attributes attributes) {
		TagValue tagValue = new TagValue();
		// The prefix is joined with a dot, e.g. "submit_value" and name "user" give
		// "submit_value.user". A missing name gives null, or "submit_value.null" with a prefix.
		if (prefix == null)
			tagValue.mTag = attributes.getValue("name");
		else
			tagValue.mTag = prefix + "." + attributes.getValue("name");
		String device = attributes.getValue("device");  // no shortcode allowed
		// returns null when the property is not meant for the current device (see TagValue.deviceMatch)
		if (TagValue.deviceMatch(device)) {
			String orientation = attributes.getValue("orientation");  // no shortcode allowed
			if (orientation == null) {
				tagValue.mtLandscape = TagValue.TriState.undefinedState;
			} else {
				// Any orientation other than "portrait" counts as landscape.
				if (orientation.equals("portrait"))
					tagValue.mtLandscape = TagValue.TriState.falseState;
				else
					tagValue.mtLandscape = TagValue.TriState.trueState;
			}
			tagValue.mCondition = attributes.getValue("if");
			if (tagValue.mCondition != null) {
				try {
					// The condition is parsed once here. On a parse error it is logged and
					// mConditionExpr stays unset.
					tagValue.mConditionExpr = ShortcodeExpr.parseCondition(tagValue.mCondition);
				} catch (RFShortcodeException rfsex) {
					Log.e(TAG, "error parsing shortcode " + tagValue.mCondition);
					Utility.LogException(TAG, rfsex);
				}
				// The raw condition text is dropped even when parsing failed, so only
				// mConditionExpr carries the condition.
				tagValue.mCondition = null;
			}
		} else {
			tagValue = null;
		}
		return tagValue;
	}

	/**
	 * Handle a characters xml event found in the RFML document
	 * 
	 * Handle the text (non-tag) of a property xml tag
	 * 
	 * @param ch the visible character found in the RFML document contents
	 * @param start the starting index of the character(s) 
	 * @param length the number of found character(s)
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls, so text is only gathered here and
		// interpreted at the end tag.
		if (mCurrentTagValue != null)
			mValueBuffer.append(ch, start, length);
	}
	
	/**
	 * Handle an end xml tag found in the RFML document
	 * 
	 * The end of the <property> tag sets the collected value on the property, adds it
	 * to the property list and returns control to the previous handler.
	 * 
	 * @param nsURI the namespace found in RFML document
	 * @param localName the local name found in RFML document
	 * @param rawName the raw name found in RFML document
	 */
	@Override
	public void endElement(String nsURI, String localName, String rawName) {
		if (localName.equals("property")) {
			if (mCurrentTagValue != null) {
				String data = mValueBuffer.toString();
				// Shortcode text is kept only as an expression. If parsing fails, the property is
				// still added with neither value nor expression.
				if (RFShortcode.isShortcode(data)) {
					try {
						mCurrentTagValue.mValueExpr = ShortcodeExpr.parseSubstitution(data);
					} catch (RFShortcodeException rfsex) {
						Log.e(TAG, "error parsing shortcode " + data);
						Utility.LogException(TAG, rfsex);
					}
					mCurrentTagValue.mValue = null;  // not strictly necessary
				} else {
					// Tags listed in RFConstants.NO_ESCAPE_TAGS keep their backslashes verbatim.
					if (!mCurrentTagValue.isTag(RFConstants.NO_ESCAPE_TAGS))
						mCurrentTagValue.mValue = StringUtil.removeEscapeChars(data, '\\');
					else
						mCurrentTagValue.mValue = data;
				}
				if (mTagValueList != null)
					mTagValueList.add(mCurrentTagValue);
				mCurrentTagValue = null;  // finished with this object
			}
			// The pop happens even for a skipped property, so each push from the enclosing handler
			// is matched. Other end tags leave this handler active.
			mParser.popHandler();
		}
	}
}
