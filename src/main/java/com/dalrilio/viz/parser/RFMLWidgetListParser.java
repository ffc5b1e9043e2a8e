package com.dalrilio.viz.parser;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML parser handler for the widgets collection tag
 *
 */
public class RFMLWidgetListParser extends DefaultHandler {

	protected final String TAG = "RFMLWidgetListParser";
	protected RFMLParser mParser;  // Pointer to the main parser object
	protected RFMLWidgetParser mWidgetParser;  // Pointer to the widget parser created by us (rather than the main parser object)
	protected RFWidget mRFParentWidget;  // The parent widget object
    protected List<RFObject> mObjectList;  // List of top level RFObjects

	/**
	 * Constructor.
	 *
	 * @param parser The main RFMLParser that this parser is associated with
	 * @param rfParentWidget The parent widget of the widget collection.  May be null when no
	 *   parent.  In this case the collection's contents become the app's top level view.
     * @param objectList List of top level RFObject wrapping the RFMLView
	 */
	public RFMLWidgetListParser(RFMLParser parser, RFWidget rfParentWidget, List<RFObject> objectList) {
		mParser = parser;
		mRFParentWidget = rfParentWidget;
        mObjectList = objectList;
	}
	
	
	@Override
	public void startElement(String uri, String elementName, String rawName, Attributes attributes)
	{
		// Each widgets element replaces mWidgetParser, so getWidgetList reports only the last
		// collection seen.
		if (elementName.equals("widgets")) {
			// Widgets
			mWidgetParser = new RFMLWidgetParser(mParser, mRFParentWidget, null, mObjectList);
			mParser.pushHandler(mWidgetParser);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Don't need to do anything
	}

	@Override
	public void endDocument() {
	    // This parser is popped at the end of the document rather than on a closing tag, since
	    // endElement does nothing.
	    mParser.popHandler();  // Remove this parser from the parser stack
	}
	
	/**
	 * Get the list of the top-level widgets.
	 * 
	 * @return List of the top-level widgets.
	 */
    public List<RFWidget> getWidgetList()
    {
        // This is only valid after a widgets element has started; until then mWidgetParser is
        // unset.
        return mWidgetParser.getWidgetList();
    }

}
