package com.dalrilio.viz.parser;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFPagedViewWidget;
import com.dalrilio.viz.widgets.RFRepeaterWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML parser handler for the widget tag
 *
 */
public class RFMLWidgetParser extends DefaultHandler {

	protected final String TAG = "RFMLWidgetParser";
	protected RFMLParser mParser;  // Pointer to the main parser object
	protected RFWidget mParentWidget;  // The parent widget object
	protected List<RFWidget> mWidgetList; // List of all the widget within a given level of nesting
    protected List<RFObject> mObjectList;  // List of top level RFObjects
	/**
	 * The widget currently being built. It is null between widgets and when a widget is skipped
	 * for a device mismatch.
	 */
	protected RFWidget mCurrentWidget;
	protected List<TagValue> mTagValues;
	/**
	 * Name of the element that closes mCurrentWidget: "widget" for the generic tag, or the class
	 * name when that is used as the element name.
	 */
	protected String mEndTag;
	protected List<RFAction> mActionList;
	protected String mArea;

	/**
	 * Constructor.
	 *
	 * @param parser The main RFMLParser that this parser is associated with
	 * @param rfParentWidget The parent widget of the widget collection.  May be null when no
	 *   parent.  In this case the collection's contents become the app's top level view.
	 * @param area The area of the parent widget the widgets are added to
     * @param objectList List of top level RFObject wrapping the RFMLView
	 */
	public RFMLWidgetParser(RFMLParser parser, RFWidget rfParentWidget, String area, List<RFObject> objectList) {
		mParser = parser;
		mParentWidget = rfParentWidget;
		mWidgetList = new ArrayList<RFWidget>();
        mObjectList = objectList;
		mArea = area;
	}
	
	/**
	 * Get the list of the top-level widgets.
	 * 
	 * @return List of the top-level widgets.
	 */
	public List<RFWidget> getWidgetList()
	{
		return mWidgetList;
	}

	/**
	 * Create automatic layout to service as parent of a list of widgets.  This is done when there is no
	 * parent widget and either a) more than one top-level widget exists or b) a single top-level widget exists
	 * but it's not a layout widget or doesn't fill its parent. 
	 * 
	 * @return The implicit vertical layout widget
	 */
	RFLayoutWidget createImplicitLayout(Activity activity)
	{
        // Create the widget
        RFLayoutWidget viewWidget = new RFLayoutWidget(activity, false,  "RFVerticalLayoutWidget", mObjectList);
        // Set 100% width and height
		TagValue widthTagValue = new TagValue("width", "100%");
		// The implicit root always fills its parent, 100% in both directions.
		TagValue heightTagValue = new TagValue("height", "100%");
		List<TagValue> layoutRootValueList = new ArrayList<>(2);
		layoutRootValueList.add(widthTagValue);
		layoutRootValueList.add(heightTagValue);
        viewWidget.setTagValues(layoutRootValueList);
        return viewWidget;
	}

	@Override
	public void startElement(String uri, String elementName, String rawName, Attributes attributes)
	{

		// Properties and actions attach to the widget most recently started. Before any widget
		// starts, mTagValues and mActionList are null.
		if (elementName.equals("property")) {
            // This is a property handler associated with the current widget
            TagValue tagValue = RFMLParseProperties.parsePropertyAttributes(null, attributes);
            mParser.pushHandler(new RFMLParseProperties(mParser, tagValue, mTagValues));
		} else if (elementName.equals("actions")) {
			// Push a sub-parser for the list of actions
			mParser.pushHandler(new RFMLActionParser(mParser, mActionList));
		} else if (elementName.equals("widgets")) {
			// There is a sub-collection of widgets - recurse
			String area = attributes.getValue("area");
            // The nested collection's parent is mCurrentWidget, so nested widgets must appear
            // before the enclosing widget's end tag. The area attribute selects where in that
            // parent they go.
            mParser.pushHandler(new RFMLWidgetParser(mParser, mCurrentWidget, area, mObjectList));
		} else if (elementName.equals("widget")) {
	        // The class comes from the type attribute here; in the final branch it comes from the
	        // element name itself.
	        String widgetName = attributes.getValue("type");
	        try {
		        // Create a new widget object
		        mCurrentWidget = RFObjectFactory.createWidget(mParser.getActivity(), widgetName, false, mObjectList);
		        if(mCurrentWidget != null) {
			        String device = attributes.getValue("device");
			        // A widget whose device attribute doesn't match is dropped: mCurrentWidget
			        // becomes null, so endElement adds nothing.
			        if (TagValue.deviceMatch(device)) {

				        // Init the current widget's tag value list
				        mTagValues = new ArrayList<TagValue>();

				        // Fresh lists per widget, so one widget's properties and actions never
				        // carry over into the next.
				        mActionList = new ArrayList<RFAction>();

				        // Save the end tag for the new widget we'll finish on match of the end tag
				        mEndTag = elementName;

				        // Get the widget id if present
				        String id = attributes.getValue("id");
				        mCurrentWidget.setId(id);
			        } else {
				        mCurrentWidget = null;
			        }
		        } else {
			        Log.e(TAG, "Unknown widget type " + widgetName);
		        }
	        } catch (RFShortcodeException rfsex) {
	        	// A failing factory call is only logged, and parsing continues.
	        	Utility.LogException(TAG, rfsex);
	        }
		} else {
		        // Look up the widget by class name
			 try {
				 // Any other element name is taken as a widget class name.
				 String device = attributes.getValue("device");
				 if (TagValue.deviceMatch(device)) {
					 // Create a new widget object
					 mCurrentWidget = RFObjectFactory.createWidget(mParser.getActivity(), elementName, false, mObjectList);
					 if(mCurrentWidget != null) {
						 // Init the current widget's tag value list
						 mTagValues = new ArrayList<TagValue>();

						 mActionList = new ArrayList<RFAction>();

						 // Save the end tag for the new widget we'll finish on match of the end tag
						 mEndTag = elementName;

						 // Get the widget id if present
						 String id = attributes.getValue("id");
						 mCurrentWidget.setId(id);
					 } else {
						 Log.e(TAG, "Unknown widget type " + elementName);
					 }
				 } else {
					 mCurrentWidget = null;
				 }
			} catch (RFShortcodeException rfsex) {
				Utility.LogException(TAG, rfsex);
			}
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if(localName.equals(mEndTag)) {
			// End of the current widget - insert into the current tree

			if(mCurrentWidget != null) {

				mCurrentWidget.setTagValues(mTagValues);

				// Repeater widgets create their widget areas once their properties are set
				if(mCurrentWidget instanceof RFRepeaterWidget) {
					((RFRepeaterWidget)mCurrentWidget).createWidgetAreas();
				}

				// Add actions
				mCurrentWidget.addActionList(mActionList);

				// Add the new widget to the widget list
				mWidgetList.add(mCurrentWidget);
				// Reset so that a later property or action can't attach to this finished widget.
				mCurrentWidget = null;
				mTagValues = null;
				mActionList = null;
			}
		} else if(localName.equals("widgets")) {

            // For the implicit root layout case, explicitly add the widget list and then set the root layout
			if(mParentWidget == null) {

                 // An empty top-level collection sets no root widget.
                 if(mWidgetList.size() > 0) {
                     RFWidget mainWidget = mWidgetList.get(0);
                     //  Detect cases where need to create an implicit root
                     boolean fCreateImplicitLayout = false;
                     // For example, two top-level widgets, a single non-layout widget, or one
                     // layout that doesn't fill its parent are all wrapped in the implicit 100% by
                     // 100% vertical layout. A single filling layout becomes the root directly.
                     if(mWidgetList.size() > 1) {
                         // More than one widget - create implicit root layout
                         fCreateImplicitLayout = true;
                    } else if(!(mainWidget instanceof RFLayoutWidget)) {
                         // No layout - create implicit root layout
                         fCreateImplicitLayout = true;
                     } else if(mainWidget instanceof RFLayoutWidget) {
                         // Single layout widget - check for "fills parent" flag
                         fCreateImplicitLayout = !(((RFLayoutWidget)mainWidget).fillsParent());
                     }
                     if(fCreateImplicitLayout) {
                         RFLayoutWidget mainLayout = createImplicitLayout(mParser.getActivity());
                         // This is tricky - this subwidget list is in a property of the view, not in the comparable
                         // location of other containers (in the widget list tree).
                         mainLayout.addChildren(mWidgetList, mArea);
                         mParser.setRootWidget(mainLayout);
                      } else {
                         mParser.setRootWidget(mainWidget);
                     }
                 }
				
			} else {
                // Nested collection: the children go into the given area of the widget they were
                // declared in.
                mParentWidget.addChildren(mWidgetList, mArea);
                // A gallery builds each page from a copy of its first child
                if (mParentWidget instanceof RFPagedViewWidget && !mWidgetList.isEmpty())
                    ((RFPagedViewWidget) mParentWidget).setTemplateWidget(mWidgetList.get(0));
			}

            // Pop only on the closing widgets tag. Widget end tags leave this parser active for
            // the next sibling.
            mParser.popHandler();  // Remove this parser from the parser stack
		}

	}

}
