/*
 * Runs the "create_widget" action. It takes the raw "widget-config" markup, puts one root element
 * around it and parses it into widgets under a parent layout widget. The parent is either the
 * object named by "parent-widget-id" or the source object's enclosing user widget (or the root).
 * When the call is not nested inside another parse, each new widget is realized, attached to the
 * parent and given its on-load actions. The whole page is then laid out again, redrawn, and any
 * deferred actions run.
 */
package com.dalrilio.viz.actions;

import android.app.Activity;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;

public class RFCreateWidgetAction extends RFAction
{
   public RFCreateWidgetAction(String onOperation, String condition)
         throws RFActionException
   {
      super(onOperation, condition);
   }

   @Override
	public boolean execute(RFObject rfSourceObject, List<RFObject> objectList)
            throws RFActionException, RFShortcodeException, Exception
	{
   	if (!super.execute(rfSourceObject, objectList))
   		return false;

   	// "widget-config" is required; without it the action throws instead of creating nothing.
   	TagValue configTagValue = TagValue.find("widget-config", getTagValues());
      
      if (configTagValue == null)
         throw new RFActionException("create_widget: widget-config not specified");
      
      String config = configTagValue.getRawValue();
      
      // XML needs a single root element, so the wrapper lets the config hold several sibling
      // widget elements and still parse as one document.
      String widgetConfig = "<widgets>" + config + "</widgets>";
      
      String parentWidgetId = getProperties().getStringProperty("parent-widget-id", null);
      RFLayoutWidget rfParent;
      
      if (parentWidgetId == null)
      {
         rfParent = rfSourceObject.findParentUserWidgetOrRoot();
      }
      else
      {      
         // The lookup is cast to RFLayoutWidget, so an id that names a non-layout object fails
         // with a ClassCastException rather than the "failed to find" error below.
         rfParent = (RFLayoutWidget) RFObject.findObjectById(objectList, parentWidgetId);
         
         if (rfParent == null)
         {
            throw new RFActionException("create_widget: failed to find parent-widget-id " + parentWidgetId);
         }
      }
      
      getProperties().getStringProperty("position", null);
      
         StringReader sr = new StringReader(widgetConfig);
         InputSource src = new InputSource(sr);
         src.setEncoding("UTF-8");
         parseRFML(rfParent, src, rfSourceObject.getActivity(), objectList);
      
		return true;
	}
	
   /**
    * Walks depth-first: a widget's own on-load action runs before any of its subwidgets', and each
    * widget is passed itself as the source object.
    */
   public static void executeOnLoadRecursively(RFWidget rfWidget, List<RFObject> objectList) throws Exception
	{
      if (rfWidget.executeOnLoad())
      {
         rfWidget.execute(rfWidget, objectList);
      }
      
      if (rfWidget instanceof RFWidgetContainer)
      {
         RFWidgetContainer container = (RFWidgetContainer)rfWidget;
         
         RFWidget[] childList = container.getSubwidgets();      
         
         for (RFWidget child : childList)
         {
            executeOnLoadRecursively(child, objectList);
         }
      }
	}
	
   public void parseRFML(RFLayoutWidget rfParent, InputSource src, Activity activity, List<RFObject> objectList)
         throws Exception
	{
      // This is read before the parser runs; when true, this call is nested inside an outer parse,
      // and the parsed widgets are not realized or attached here.
      boolean fAlreadyInParseView = LoadView.inParseView();
      
      RFActivityInterface rfActivityInterface = (RFActivityInterface)activity;
      
      LoadView loadView = rfActivityInterface.getLoadView();
      
      RFMLParser parser = new RFMLParser(activity, rfParent, loadView, objectList);

      List<RFWidget> widgetList = parser.doParseWidgetList(rfParent, src, 0);
	   
  		if (!fAlreadyInParseView) // if this is a sub-parse then do not reset the page
  		{
         // For each widget the view is realized and its properties are set before it is added to
         // the parent, and its on-load actions run only once it is attached.
         for (RFWidget rfWidget : widgetList)
         {
            rfWidget.realizeView(activity, objectList);
            rfWidget.setPropertiesRecursively();
   			rfParent.addSubview(rfWidget);
   			executeOnLoadRecursively(rfWidget, objectList);
         }
  			
  			// Marking the parent is not enough by itself: layout then runs at once from the main
  			// widget, and the main view is invalidated so the new widgets are drawn.
  			rfParent.setLayoutFlag(true);
  			LoadView.layoutImmediate(loadView.getMainWidget());
  			loadView.getMainWidget().getView().invalidate();
   		
         // execute any actions deferred while parsing
         LoadView.executeDeferredActions(objectList);
  		}
	}
   
   @Override
	public String getName()
	{
		return "create_widget";
	}
   

}
