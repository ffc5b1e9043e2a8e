package com.dalrilio.viz.parser;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFMLMenu;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFMLParseException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.RFDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Entry point to parse RFML and "build" the app.
 */
public class RFMLParser extends DefaultHandler implements Runnable {

	protected final String TAG = "RFMLParser";
	
	protected Activity mActivity;
	protected List<String> mErrorList = new ArrayList<String>();

	protected XMLReader mParser;
	
	protected RFWidget mRootWidget;
	/**
	 * Stack of sub-handlers. The top one receives SAX events, and when it is empty this parser
	 * does.
	 */
	protected Stack<DefaultHandler> mPath= new Stack<DefaultHandler>();
	
	protected List<RFObject> mObjectList;  // current set of objects (incl, data provider and widgets) as they are defined inside an RFML/RFM file
	protected List<TagValue> mProperties = new ArrayList<TagValue>(); // global properties (i.e. not within a widget or view)
	protected List<TagValue> mViewProperties = new ArrayList<TagValue>();  // properties within the current view
	protected List<RFObject> mDataProviders = new ArrayList<RFObject>();
	protected RFMLMenu mMenu = new RFMLMenu();
	
	protected int mCurrentViewIndex, mViewIndex; // mCurrentViewIndex counts the views encountered, mViewIndex is the one to build
	
	protected LoadView mLoadView;

	/**
	 * Construct an instance to parse an entire RFML document.
	 * 
	 * @param activity the current activity (i.e. screen, 'page' of this app)
	 * @param parentWidget the current parent widget for this screen 
	 * @param loadView the LoadView instance that receives the main widget
	 * @param objectList current set of defined objects
	 */
	public RFMLParser(Activity activity, RFWidget parentWidget, LoadView loadView, List<RFObject> objectList) {
		mActivity = activity;
		mRootWidget = parentWidget;
		mLoadView = loadView;
		mObjectList = objectList;
	}
	
	/**
	 * Parse an RFML document with this object as the content handler.
	 *  
	 * @param is the SAX input stream source
	 * @param viewIndex the number of the current page of the app to parse
	 * @throws RFMLParseException
	 */
	public void doParse(InputSource is, int viewIndex) throws RFMLParseException  {
		mViewIndex = viewIndex;  // page to parse
		mCurrentViewIndex = 0;  // set and incremented as each page of app is encountered, until mViewIndex is found
		try {
			mParser = createXMLReader();  
			// Errors reported by the reader are collected in mErrorList through the overrides
			// below.
			mParser.setContentHandler(this);
			mParser.setErrorHandler(this);
			mParser.parse(is);
		} catch (SAXException saxex) {
			Utility.LogException(TAG, saxex);
			throw new RFMLParseException("SAXException in BaseXmlParser.doParse " + saxex.getMessage());
		} catch (IOException ioex) {
			Utility.LogException(TAG, ioex);
			throw new RFMLParseException("IOException in BaseXmlParser.doParse " + ioex.getMessage());
		}
	}
	
	/**
	 * Uses a different delegate to parse a fragment, such as widget dynamic subviews, which
	 * don't need all the app elements (no <rfapp> tag, for example).
	 * 
	 * @param parentWidget the parent widget (of the list of widgets)
	 * @param is the SAX input stream source
	 * @param viewIndex the number of the current page of the app to parse
	 * @return a list of parsed widgets
	 * @throws RFMLParseException
	 */
	public List<RFWidget> doParseWidgetList(RFWidget parentWidget, InputSource is, int viewIndex) throws RFMLParseException  {
		mViewIndex = viewIndex;
		mCurrentViewIndex = 0;
		try {
			RFMLWidgetListParser widgetParser = new RFMLWidgetListParser(this, parentWidget, mObjectList);
			mParser = createXMLReader();
			// The widget list parser is the base handler here; this object only collects reader
			// errors.
			mParser.setContentHandler(widgetParser);
			mParser.setErrorHandler(this);
			mParser.parse(is);
			return widgetParser.getWidgetList();
		} catch (SAXException saxex) {
			Utility.LogException(TAG, saxex);
			throw new RFMLParseException("SAXException in BaseXmlParser.doParseWidget " + saxex.getMessage());
		} catch (IOException ioex) {
			Utility.LogException(TAG, ioex);
			throw new RFMLParseException("IOException in BaseXmlParser.doParseWidget " + ioex.getMessage());
		}
	}
	
	/**
	 * Create the SAX XML reader, with external entities disabled.
	 */
	protected XMLReader createXMLReader() throws SAXException {
		XMLReader xmlReader = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			xmlReader = sp.getXMLReader();
			// External entities are disabled, so parsing never loads outside files or URLs named
			// by the document.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	    return xmlReader;
	}

	/**
	 * 
	 * @param rfDataProvider
	 */
	public void addDataProvider(RFDataProvider rfDataProvider) {
		mDataProviders.add(rfDataProvider);
	}
	
	/**
	 * 
	 * @param s
	 */
	public void addError(String s) {
		mErrorList.add(s);
	}
	
	@Override
	public void error(SAXParseException ex) throws SAXException {
		// Recoverable errors are recorded instead of thrown, so parsing goes on.
		addError("Xml Error ("+ex.getMessage()+"): line="+ex.getLineNumber()
				+", column="+ex.getColumnNumber());
	}

	@Override
	public void fatalError(SAXParseException ex) throws SAXException {
		addError("Xml FatalError ("+ex.getMessage()+"): line="+ex.getLineNumber()
				+", column="+ex.getColumnNumber());
	}

	@Override
	public void warning(SAXParseException ex) throws SAXException {
		addError("Xml Warning ("+ex.getMessage()+"): line="+ex.getLineNumber()
				+", column="+ex.getColumnNumber());
	}

	/**
	 * Push a subparser and make it the content handler.
	 */
	public void pushHandler(DefaultHandler handler) {
		// A pushed handler gets every event until it pops itself at its closing tag, so each push
		// needs exactly one matching pop.
		mPath.push(handler);
		mParser.setContentHandler(handler);
	}

	/**
	 * Remove the current subparser and restore the previous content handler.
	 */
	public void popHandler() {
		// Popping an empty stack throws EmptyStackException, so this must only follow a push. When
		// the stack empties, events return to this parser.
		mPath.pop();

		if (!mPath.isEmpty()) {
			// The delegate for this object must now be set to the previous handler
			DefaultHandler handler = mPath.peek();
			mParser.setContentHandler(handler);
		} else
			mParser.setContentHandler(this);
	}
	
	/**
	 * Handle a start xml tag found in the RFML document
	 * 
	 * The app tag sets the app code and key, global properties are parsed into the
	 * property list, and each view tag is handed to an RFMLViewParser.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) {
		if (rawName.equals("rfapp") || rawName.equals("app")) {
			String code = atts.getValue("id");
			if (code != null) 
				LoadView.setAppCode(code);
			String key = atts.getValue("appkey");
			if (key != null) 
				LoadView.setAppKey(key);
		} else if (rawName.equals("property")) {
			TagValue tagValue = RFMLParseProperties.parsePropertyAttributes(null, atts);
			// tagValue is null for another device, but the handler is still pushed to consume the
			// text and pop at </property>.
			pushHandler(new RFMLParseProperties(this, tagValue, mProperties));  
		} else if (rawName.equals("view")) {
			// Every view gets a parser so its content is consumed, but only one is told to build.
			// For example, with mViewIndex 1 the first view gets false and the second true. The
			// increment comes after, so the first view is index 0.
			pushHandler(new RFMLViewParser(this, mRootWidget, mCurrentViewIndex == mViewIndex, mObjectList));
			mCurrentViewIndex++;
		}
	}

	/**
	 * 
	 * @return the current activity, i.e. app screen or 'page'
	 */
	public Activity getActivity() {
		return mActivity;
	}
	
	/**
	 * 
	 * @param mainWidget
	 */
	public void setRootWidget(RFWidget mainWidget) {
		mRootWidget = mainWidget;
	}
	
	/**
	 * 
	 * @return
	 */
	public RFWidget getRootWidget() {
		return mRootWidget;
	}
	
	/**
	 * 
	 * @return
	 */
	public List<RFObject> getDataProviders() {
		return mDataProviders;
	}
	
	/**
	 * 
	 * @return
	 */
	public List<TagValue> getProperties() {
		return mProperties;
	}
	
	/**
	 * 
	 * @return
	 */
	public List<TagValue> getViewProperties() {
		return mViewProperties;
	}
	
	/**
	 * 
	 * @param viewPropertyList
	 */
	public void setViewProperties(List<TagValue> viewPropertyList) {
		mViewProperties = viewPropertyList;
	}

	/**
	 * 
	 * @return
	 */
	public RFMLMenu getMenu() {
		return mMenu;
	}

	/**
	 * 
	 * @param text
	 * @param icon
	 */
	public void addMenu(String text, String icon) {
		mMenu.add(text, icon);
	}
	
	/**
	 * 
	 * @param objectList
	 * @return
	 */
	public static List<RFDataProvider> getDataProviders(List<RFObject> objectList) {
		List<RFDataProvider> dataProviderList = new ArrayList<RFDataProvider>();
		// Providers are returned in list order; other objects are skipped.
		Iterator<RFObject> iter = objectList.iterator();
		while (iter.hasNext()) {
			RFObject rfObject = iter.next();
			if (rfObject instanceof RFDataProvider) {
				RFDataProvider rfDataProvider = (RFDataProvider) rfObject;
				dataProviderList.add(rfDataProvider);
			}
		}
		return dataProviderList;
	}
	
	/**
	 * Create and initialize the view (i.e. app) and THEN run the data providers.
	 * 
	 * The app and view properties are applied, the widgets are realized and laid out, and
	 * anyone waiting on the page load is released.  Then the view's appear/load actions
	 * are run, followed by the data providers and widgets that execute on load.
	 * 
	 * @param activity the Activity (i.e. 'page' or screen)
	 * @param objectList current set of defined objects
	 * @throws RFShortcodeException
	 */
	public void createView(Activity activity, List<RFObject> objectList) throws RFShortcodeException {
		
		boolean fContinue = true;
		// Serves only as the evaluation context for the property loops below.
		RFWidget viewWidget = new RFWidget(activity, "view", objectList); // may be needed for property evaluation
		
		LoadView.setPreserveAspectScaling();
		
		try {
			// Global properties are applied before view properties, so the view's value for a tag
			// is applied last. Unevaluable properties are skipped, and one failing property does
			// not stop the rest.
			for (TagValue tagValue : mProperties) {
				try {
					if (tagValue.tryEvaluate(viewWidget, objectList)) {
						LoadView.applyProperty(activity, tagValue);
					}
				} catch (Exception ex) {
					Log.e(TAG, "exception parsing " + tagValue);
					Utility.LogException(TAG, ex);
				}
			}
			for (TagValue tagValue : mViewProperties) {
				try {
					if (tagValue.tryEvaluate(viewWidget, objectList)) {
						LoadView.applyProperty(activity, tagValue);
					}
				} catch (Exception ex) {
					Log.e(TAG, "exception parsing " + tagValue);
					Utility.LogException(TAG, ex);
				}
			}
			// realize, set properties, frame and lay out the widget tree, then show it
			LoadView.setInParseView(true);
			mLoadView.setMainWidget(mRootWidget);
			mRootWidget.realizeView(activity, objectList);
			mRootWidget.setPropertiesRecursively(); 
			// The root frame covers the current view's virtual display size.
			mRootWidget.setFrame(new CGRect(0, 0.0, LoadView.getCurrentView().mVirtualDisplayWidth, LoadView.getCurrentView().mVirtualDisplayHeight));
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mRootWidget.getView().setLayoutParams(params);
			// References are set only after the whole tree is realized, so all widgets exist.
			RFObject.setReferencesForAllShortcodes(objectList);
			RFDataWidget.addReferences(objectList);
			mRootWidget.setLayoutFlag(true);
			LoadView.layoutImmediate(mRootWidget);
			activity.setContentView(mRootWidget.getView());
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
			LoadView.setInParseView(false);
			fContinue = false;
		} finally {
			// release anyone waiting for the page to load
			synchronized (LoadView.getWaitObject()) {
				LoadView.setPageLoaded(true);
				LoadView.getWaitObject().notifyAll();
			}
		}
		
		List<RFDataProvider> dataProviderList = null;

		if (fContinue) {
			dataProviderList = getDataProviders(objectList);
			for (RFDataProvider rfDataProvider : dataProviderList) {
				// Provider properties are set only after the widget tree exists.
				rfDataProvider.setProperties(rfDataProvider.getTagValues(), true, false);
			}
		}
		
		if (fContinue) {  
			try {
				int actionCount = 0;
				try {  // so we can decrease action refresh count
					// Load events run in this fixed order. Deferred actions run only after the
					// refresh count is decremented.
					LoadView.incrementActionRefreshCount();
					actionCount += LoadView.executeAllActions(objectList, "will-first-appear");
					actionCount += LoadView.executeAllActions(objectList, "first-appeared");
					actionCount += LoadView.executeAllActions(objectList, "will-appear");
					actionCount += LoadView.executeAllActions(objectList, "load");
					actionCount += LoadView.executeAllActions(objectList, "firstload");
				} finally {
					LoadView.decrementActionRefreshCount(activity);
					LoadView.executeDeferredActions(objectList);
				}
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
				fContinue = false;
			} finally {
				// Cleared whether the actions succeed or fail.
				LoadView.setInParseView(false);
			}
		}
		
		if (fContinue) {
			// Only forest roots are run, and only those that execute on load and have every
			// property evaluated. One failing provider does not stop the others.
			List<RFDataProvider> dataProviderForest = RFDataProvider.createForest(dataProviderList);
			for (RFDataProvider rfDataProvider : dataProviderForest) {
				if (rfDataProvider != null && rfDataProvider.executeOnLoad()) {
					if (TagValue.allEvaluated(rfDataProvider.getTagValues())) {
						try {
							rfDataProvider.execute(rfDataProvider, objectList);
						} catch (Exception ex) {
							Utility.LogException(TAG, ex);
						}
					}
				}
			}
			
			// run the widgets that execute on load
			for (RFObject rfObject: objectList) {
				if (rfObject instanceof RFWidget) {
					RFWidget widget = (RFWidget) rfObject;
					try {
						// One failing widget is logged and the remaining widgets still run.
						if (widget.executeOnLoad()) 
							widget.execute(widget, objectList);
					} catch (Exception ex) {
						Utility.LogException(TAG, ex);
					}
				}
			}
		}
		
		// A failure at any stage ends in a short toast naming the current view.
		if (!fContinue) {
			String viewName = LoadView.getCurrentViewName();
			Toast.makeText(mActivity, mActivity.getString(R.string.parse_failed) + " " + viewName, Toast.LENGTH_SHORT).show();
		} 
	}

	
	public void createViewAndDataProviders(Activity activity) throws RFShortcodeException {
		
		// add the top-level view object properties
		RFMLView rfmlView = LoadView.getCurrentView();
		// View properties are added before the global ones.
		rfmlView.addProperties(mViewProperties);
		rfmlView.addProperties(mProperties);
		
		// Providers from <datasources> join the object list only here, so createView finds them
		// for references, actions and on-load execution.
		mObjectList.addAll(mDataProviders);
		rfmlView.setMenu(getMenu());
		createView(activity, mObjectList);
	}
	
	@Override
	public void run() {
		// run() cannot throw checked exceptions, so failures are logged and not propagated.
		try {
			createViewAndDataProviders(mActivity);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}
	}
}
