package com.dalrilio.viz.parser;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML parser handler for the view tag of RFML
 *
 */
public class RFMLViewParser extends DefaultHandler {

	protected final String TAG = "RFMLViewParser";
	protected RFMLParser mParser;  // Pointer to the main parser object
	protected RFWidget mParentWidget;  // The parent widget object
	protected List<TagValue> mTagValues;
	protected boolean mParseContents;
	protected List<RFAction> mActions;  // List of actions associated with the view
	protected List<RFObject> mObjectList;  // List of top level RFObjects

    /**
     * Constructor.
     *
     * @param parser The main RFMLParser that this parser is associated with
     * @param parentWidget The parent widget object
     * @param parseContents True when we should accumulate all the view's children (widgets and properties)
     * @param objectList List of top level RFObject wrapping the RFMLView
     */
    public RFMLViewParser(RFMLParser parser, RFWidget parentWidget, boolean parseContents, List<RFObject> objectList) {
		mParser = parser;
		mParentWidget = parentWidget;
		mTagValues = new ArrayList<TagValue>();
		mParseContents = parseContents;
		mActions = new ArrayList<RFAction>();
        mObjectList = objectList;
    }

	@Override
	public void startElement(String uri, String elementName, String rawName, Attributes attributes)
	{

        // Properties are collected even when mParseContents is false, so the title and icon for
        // the menu entry are available whenever the view closes.
        if (elementName.equals("property")) {
            // This is the top-level view property handler
            TagValue tagValue = RFMLParseProperties.parsePropertyAttributes(null, attributes);
            // The sub-parser appends each parsed property to mTagValues, which endElement reads
            // when the view closes.
            mParser.pushHandler(new RFMLParseProperties(mParser, tagValue, mTagValues));
		} else if (mParseContents) {
            if (elementName.equals("datasources")) {
                // Data source
                mParser.pushHandler(new RFMLDataProviderParser(mParser, mObjectList));
			} else if (elementName.equals("widgets")) {
				// Widgets
                mParser.pushHandler(new RFMLWidgetParser(mParser, mParentWidget, null, mObjectList));
			} else if (elementName.equals("actions")) {
				mParser.pushHandler(new RFMLActionParser(mParser, mActions));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Only the closing view tag does work here; other end tags are ignored.
		if (localName.equals("view")) {

			// Remove this parser from the parser stack
			mParser.popHandler();

            String menuTitle = TagValue.findString("title", mTagValues);
            String menuIcon = TagValue.findString("icon", mTagValues);
            // addMenu runs for every view, whether or not its contents were parsed.
            mParser.addMenu(menuTitle, menuIcon);

			if (mParseContents) {
				// Stash the view's properties and widget tree in the parser object
				mParser.setViewProperties(mTagValues);
				// Update the root widget's list of tag values and actions
				mParser.getRootWidget().mergeTagValues(mTagValues);
				mParser.getRootWidget().getActions().addAll(mActions);
			}

		}
	}
}
