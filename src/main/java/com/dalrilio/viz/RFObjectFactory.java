/*
 * Turns type names read from the app description into live objects: widgets, actions, shortcodes
 * and data providers. It also counts the "widgets" elements in a DOM node list. Each create method
 * compares the given name against a fixed set of case-sensitive spellings, usually an
 * "RF"-prefixed form and a short form, and builds the matching class. The widget and data provider
 * methods pass the activity, the name and the shared object list straight into the constructor.
 * Every method is static and the only shared state is the log tag, so calls can come in any order.
 * An unmatched name makes createWidget log and return null, createAction and createDataProvider
 * return null silently, and createShortcode throw.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFAlertAction;
import com.dalrilio.viz.actions.RFCreateWidgetAction;
import com.dalrilio.viz.actions.RFDeleteWidgetAction;
import com.dalrilio.viz.actions.RFFunctionAction;
import com.dalrilio.viz.actions.RFLoadDatasourceAction;
import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.actions.RFModifyAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.actions.RFRefreshAction;
import com.dalrilio.viz.actions.RFSetAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.dataproviders.RFHTMLDataProvider;
import com.dalrilio.viz.dataproviders.RFJSONDataProvider;
import com.dalrilio.viz.dataproviders.RFRegexDataProvider;
import com.dalrilio.viz.dataproviders.RFXMLDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.shortcode.RFDataRowCountShortcode;
import com.dalrilio.viz.shortcode.RFDataShortcode;
import com.dalrilio.viz.shortcode.RFEvalShortcode;
import com.dalrilio.viz.shortcode.RFFormShortcode;
import com.dalrilio.viz.shortcode.RFGetShortcode;
import com.dalrilio.viz.shortcode.RFNullShortcode;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.widgets.RFActivityIndicatorWidget;
import com.dalrilio.viz.widgets.RFAdWidget;
import com.dalrilio.viz.widgets.RFButtonWidget;
import com.dalrilio.viz.widgets.RFCheckboxWidget;
import com.dalrilio.viz.widgets.RFEmailWidget;
import com.dalrilio.viz.widgets.RFHorizontalRuleWidget;
import com.dalrilio.viz.widgets.RFHtmlWidget;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFMapWidget;
import com.dalrilio.viz.widgets.RFMovieWidget;
import com.dalrilio.viz.widgets.RFPagedViewWidget;
import com.dalrilio.viz.widgets.RFRepeaterWidget;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFSoundWidget;
import com.dalrilio.viz.widgets.RFTextInputWidget;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFTimerWidget;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFViewWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for creating RF Objects. Objects are created by xml parsers, by
 * names, by strings. This encapsulates the naming scheme for new types of
 * RFObjects.
 *
 */
public class RFObjectFactory {
	/**
	 * Log tag used by createWidget when no branch matches the requested name.
	 */
	static String TAG = "RFObjectFactory";

	/**
	 * Instantiate a new widget.
	 * 
	 * @param activity
	 *            - the activity that will own this widget.
	 * @param widgetName
	 *            - the type of widget to create.
	 * @param fAssignTagValues
	 *            - should the tag values in widgetName be assigned to this
	 *            widget.
	 * @param objectList
	 *            - collection of all other widgets/data source in the app.
	 * @return - newly initialized RFWidget.
	 */
	public static RFWidget createWidget(android.app.Activity activity,
			java.lang.String widgetName, boolean fAssignTagValues,
			List<RFObject> objectList) throws RFShortcodeException {
		// Stays null unless a branch below matches, and that null is what callers get for an
		// unknown name.
		RFWidget widget = null;
		// The name is compared with equals on widgetName itself, so a null name throws
		// NullPointerException before any branch is tried.
		if (widgetName.equals("RFLayoutWidget")
				|| widgetName.equals("RFVerticalLayoutWidget")
				|| widgetName.equals("RFHorizontalLayoutWidget")
				|| widgetName.equals("Layout")
				|| widgetName.equals("VerticalLayout")
				|| widgetName.equals("HorizontalLayout")) {
			// Each widget constructor receives the original widgetName, so the object can tell
			// which alias chose it; "VerticalLayout" and "HorizontalLayout" both build
			// RFLayoutWidget but pass different names.
			widget = new RFLayoutWidget(activity, fAssignTagValues, widgetName,
					objectList);
		} else if (widgetName.equals("RFTextWidget")
				|| widgetName.equals("RFTextLabel") || widgetName.equals("Text")
				|| widgetName.equals("TextLabel")) {
			widget = new RFTextWidget(activity, fAssignTagValues, widgetName,
					objectList);
		} else if (widgetName.equals("RFImageWidget")
				|| widgetName.equals("Image")) {
			widget = new RFImageWidget(activity, fAssignTagValues, widgetName,
					objectList);
		} else if (widgetName.equals(RFConstants.RF_AD_WIDGET)
				|| widgetName.equals(RFConstants.VANILLA_AD_WIDGET)) {
			// The names for this branch come from RFConstants rather than literals, so editing
			// those constants changes which names select the ad widget.
			widget = new RFAdWidget(activity, fAssignTagValues, widgetName,
					objectList);
		} else if (widgetName.equals("RFButtonWidget")
				|| widgetName.equals("Button")) {
			widget = new RFButtonWidget(activity, fAssignTagValues, widgetName,
					objectList);
		} else if (widgetName.equals("RFMapWidget")
				|| widgetName.equals("Map")) {
			widget = new RFMapWidget(activity, fAssignTagValues, widgetName,
					objectList);
		} else if (widgetName.equals("RFCheckboxWidget")
				|| widgetName.equals("Checkbox")) {
			widget = new RFCheckboxWidget(activity, fAssignTagValues,
					widgetName, objectList);
		} else if (widgetName.equals("RFTextInputWidget")
				|| widgetName.equals("TextInput")) {
			widget = new RFTextInputWidget(activity, fAssignTagValues,
					widgetName, objectList);
		} else if (widgetName.equals("RFSoundWidget")
				|| widgetName.equals("Sound")) {
			widget = new RFSoundWidget(activity, fAssignTagValues, widgetName,
					objectList);
		} else if (widgetName.equals("RFMovieWidget")
				|| widgetName.equals("Movie")) {
			widget = new RFMovieWidget(activity, fAssignTagValues, widgetName,
					objectList);
		} else if (widgetName.equals("view") || widgetName.equals(RFConstants.VANILLA_VIEW)) {
		   // Matching is case-sensitive, so only the lowercase literal "view" or the value of
		   // RFConstants.VANILLA_VIEW selects this branch.
		   widget = new RFViewWidget(activity, fAssignTagValues, widgetName,
	                objectList);		    
		} else if (widgetName.equals("RFHorizontalRuleWidget") || widgetName.equals("HorizontalRule")) {
		  widget = new RFHorizontalRuleWidget(activity, fAssignTagValues, widgetName,
                objectList);       
		} else if (widgetName.equals("RFRepeaterWidget") || widgetName.equals("Repeater")) {
          widget = new RFRepeaterWidget(activity, fAssignTagValues, widgetName,
                objectList);
		} else if (widgetName.equals("RFGalleryWidget") || widgetName.equals("Gallery")) {
	      // The gallery names build an RFPagedViewWidget, so a search for a gallery widget class
	      // by name finds nothing.
	      widget = new RFPagedViewWidget(activity, fAssignTagValues, widgetName,
	             objectList);
	    } else if (widgetName.equals("RFHtmlWidget") || widgetName.equals("Html")) {
		  widget = new RFHtmlWidget(activity, fAssignTagValues, widgetName,
                 objectList);
		} else if (widgetName.equals("RFTimerWidget") || widgetName.equals("Timer")) {
	          widget = new RFTimerWidget(activity, fAssignTagValues, widgetName,
	                 objectList);
        } else if (widgetName.equals("RFSelectorWidget") || widgetName.equals("Selector")) {
            widget = new RFSelectorWidget(activity, fAssignTagValues, widgetName,
                   objectList);
        } else if (widgetName.equals("RFWidget") || widgetName.equals("Widget")) {
            // The base RFWidget class is itself created directly under "RFWidget" or "Widget",
            // giving a widget with no subclass behaviour.
            widget = new RFWidget(activity, fAssignTagValues, widgetName,
                   objectList);
        } else if (widgetName.equals("RFUserWidget") || widgetName.equals("User") || widgetName.equals(RFConstants.ELEMENT)) {
            // Besides the two literals, the value of RFConstants.ELEMENT also maps to
            // RFUserWidget.
            widget = new RFUserWidget(activity, fAssignTagValues, widgetName,
                   objectList);
        }  else if (widgetName.equals("RFEmailWidget") || widgetName.equals("Email")) {
            widget = new RFEmailWidget(activity, fAssignTagValues, widgetName,
                   objectList);
        } else if (widgetName.equals("RFActivityIndicatorWidget") || widgetName.equals("ActivityIndicator")) {
            widget = new RFActivityIndicatorWidget(activity, fAssignTagValues, widgetName,
                   objectList);
        } else {
			// An unknown name only logs and leaves widget null, so callers must null-check the
			// result. Any RFShortcodeException from a constructor propagates unchanged.
			Log.e(TAG, "Widget name " + widgetName + " not found in createWidget");			
		}
		return widget;
	}
	
	/**
	 * @param widgetChildList
	 * </widgets> tags have child group elements. Examine the node list to count
	 * the child "widgets" group elements.
	 * @return the number of child "widgets" elements.
	 */
	public static int numWidgetSubgroups(NodeList widgetChildList) {
		// A null list gives 0 rather than an exception.
		int result = 0;
		
		if (widgetChildList != null) {
			// Only the items of the given list are examined, not their descendants, so nested
			// "widgets" elements deeper in the tree are not counted.
			for (int iNode=0; iNode < widgetChildList.getLength(); iNode++) {
				Node node = widgetChildList.item(iNode);
				String name = node.getNodeName();
				// The name comparison is exact and case-sensitive, and DOM text nodes report
				// "#text", so whitespace between elements is skipped. For example, items [#text,
				// widgets, #text, widgets, button] give 2.
				if (name.equals("widgets")) {
					result++;
				} 
			}
		}
		return result;
	}
	
	/**
	 * Create an action object.
	 * @param actionName
	 * @param onOperation
	 * @param conditional
	 * @return
	 */
	public static RFAction createAction(String actionName, String onOperation,
			String conditional) throws RFActionException {
		// Stays null when no name matches. This method never throws for an unknown name; the
		// declared RFActionException can only come from the action constructors.
		RFAction action = null;

		// A null actionName throws NullPointerException here, because equals is called on it.
		if (actionName.equals("modify")) {
			// Every action receives the same two arguments, onOperation and conditional, and
			// interprets them itself.
			action = new RFModifyAction(onOperation, conditional);
		} else if (actionName.equals("refresh")) {
			action = new RFRefreshAction(onOperation, conditional);
		} else if (actionName.equals("navigate")) {
			action = new RFNavigateAction(onOperation, conditional);
		} else if (actionName.equals("function")) {
			action = new RFFunctionAction(onOperation, conditional);
		} else if (actionName.equals("log")) {
			action = new RFLogAction(onOperation, conditional);
		} else if (actionName.equals("load_datasource")) {
			action = new RFLoadDatasourceAction(onOperation, conditional);
		} else if (actionName.equals("alert")) {
			action = new RFAlertAction(onOperation, conditional);
		} else if (actionName.equals("log")) {
			action = new RFLogAction(onOperation, conditional);
		} else if (actionName.equals("set")) {
			action = new RFSetAction(onOperation, conditional);
		} else if (actionName.equals("create_widget")) {
            action = new RFCreateWidgetAction(onOperation, conditional);
		} else if (actionName.equals("delete_widget")) {
            action = new RFDeleteWidgetAction(onOperation, conditional);		    
		}

		// Callers must check for null, since an unrecognised action name, such as "Modify" with a
		// capital letter, reaches this point unchanged.
		return action;
	}
	
	/**
	 * Creates a shortcode object from the shortCodeType.
	 * @param shortCodeType
	 * @return
	 */
	public static RFShortcode createShortcode(String shortCodeType) throws RFShortcodeException { 
		RFShortcode shortcode = null;
		// Checking null first turns a missing type into an RFShortcodeException instead of a
		// NullPointerException from the equals calls below.
		if (shortCodeType == null) throw new RFShortcodeException("tried to create a null shortcode");
		// Shortcode constructors take no arguments, so any context must be supplied to the object
		// after creation.
		if (shortCodeType.equals("data")) {
			shortcode = new RFDataShortcode();
		} else if (shortCodeType.equals("data-row-count")) {
			shortcode = new RFDataRowCountShortcode(); 			
		} else if (shortCodeType.equals("eval")) {
			shortcode = new RFEvalShortcode();
		} else if (shortCodeType.equals("form")) {
			shortcode = new RFFormShortcode();
		} else if (shortCodeType.equals("session")) {
			shortcode = new RFSessionShortcode();
		} else if (shortCodeType.equals("app")) {
			shortcode = new RFAppShortcode();
		} else if (shortCodeType.equals("get")) {
			shortcode = new RFGetShortcode();
		} else if (shortCodeType.equals("session")) {
			shortcode = new RFSessionShortcode();
		} else if (shortCodeType.equals("null")) {
			shortcode = new RFNullShortcode();
		} else {
			// Unlike the other create methods, an unknown type throws, so a non-null result is
			// guaranteed on return. For example, "Data" throws because matching is case-sensitive.
			throw new RFShortcodeException("Shortcode " + shortCodeType + " not found");
		}

		return shortcode;
	}
	/**
	 * Create a data provider.
	 * @param datasourceName The name of the data source class.
	 * @param objectList A list of all objects in the app.
	 * @return
	 */
	public static RFDataProvider createDataProvider(Activity activity,
			String datasourceName, List<RFObject> objectList) {
		RFDataProvider dataProvider = null;
		// A null datasourceName throws NullPointerException here, since equals is called on it.
		if (datasourceName.equals("RFXMLDataProvider")
				|| datasourceName.equals("XMLDataProvider")) {
			// Each provider receives the activity, its own name and the shared object list, the
			// same shape the widget constructors use.
			dataProvider = new RFXMLDataProvider(activity, datasourceName,
					objectList);
		} else if (datasourceName.equals("RFDataProvider")
				|| datasourceName.equals("DataProvider")) {
			dataProvider = new RFDataProvider(activity, datasourceName,
					objectList);
		} else if (datasourceName.equals("RFHTMLDataProvider")
				|| datasourceName.equals("HTMLDataProvider")) {
			dataProvider = new RFHTMLDataProvider(activity, datasourceName,
					objectList);
		} else if (datasourceName.equals("RFJSONDataProvider")
				|| datasourceName.equals("JSONDataProvider")) {
			dataProvider = new RFJSONDataProvider(activity, datasourceName,
					objectList);
		} else if (datasourceName.equals("RFRegexDataProvider")
					|| datasourceName.equals("RegexDataProvider")) {
			dataProvider = new RFRegexDataProvider(activity, datasourceName,
					objectList);
		}
		// An unmatched name returns null without logging, unlike createWidget, so a misspelled
		// provider name leaves no trace unless the caller checks.
		return dataProvider;
	}
}
