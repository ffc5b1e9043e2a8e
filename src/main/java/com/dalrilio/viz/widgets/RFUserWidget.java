package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.util.Utility;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.xml.sax.InputSource;

/**
 * A layout widget whose children come from a separate RFML document named by "load-from", looked
 * up in the text cache, then in app assets, then on the web.
 */
public class RFUserWidget extends RFLayoutWidget {
	protected String mLoadFrom = null;
	
    public RFUserWidget(Activity activity, boolean fAssignTagValues, String name, List<RFObject> objectList) {
		super(activity, fAssignTagValues, name, objectList);
		
		setUserWidget(true);
    }
    
    @Override
	public void createView(Context context) {
    	super.createView(context);
    }
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		// The superclass applies the shared properties; whatever it leaves is filtered again here.
		List<TagValue> list = super.setPropertiesInternal(tagValueList, fAddShortcodes, fExecute);
		
		//
		// copy the tag values that we're not processing
		//
		
    	ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
    	
		for (int iProp = 0; iProp < list.size(); iProp++) {
			TagValue tagValue = list.get(iProp);
			
			// Entries with a null value are dropped: they are neither applied nor returned to the
			// caller.
			if (tagValue.mValue == null) {
				continue;
			}
			
			if (tagValue.mTag.equals("load-from")) {
				//
				// has it changed? if not, no point in reparsing it
				//
				if (mLoadFrom == null || !mLoadFrom.equals(tagValue.mValue)) {
					mLoadFrom = tagValue.mValue;
					
					loadUserWidget();
				}
			} else {
				unprocessedTagValues.add(tagValue);
			}
		}
		
		// Only tags this class did not consume go back; "load-from" is never among them.
		return unprocessedTagValues;	
	}
	
	/** Loads the view from the text cache if present, otherwise an attempt will be made to load it from local
	 * resources. Failing that, it will be loaded from the web. 
	 */
    public void loadUserWidget() {
    	String url = null;
    	String downloadPrefix;
    	String path;
    	
		//
		// do we have any parent widgets that are user view widgets?
		//
		RFWidget rfParentUserWidget = getUpdateParent() == null ? null : getUpdateParent().findParentUserWidget();
		
		// A nested user widget resolves its source against the enclosing user widget's download
		// prefix, so references inside a loaded widget point at files beside it.
		if (rfParentUserWidget == null) {
			//
			// no, it's either over the web or from local resources
			//
			url = LoadView.getDownloadUrl(mLoadFrom);
			path = url;
		} else {
			//
			// yes, there's a parent user widget, so the path is relative to its download prefix
			//
			downloadPrefix = rfParentUserWidget.getDownloadPrefix();
			
			url = Utility.combinePath(downloadPrefix, mLoadFrom);
			path = url;
		}

        // The cache key is the resolved path, which is also the URL handed to the web request
        // below.
        String text = Config.getTextCache().getXmlText(path);
		
		if (text != null) {
			try {
				StringReader srd = new StringReader(text);
				
				InputSource src = new InputSource(srd);

				src.setEncoding("UTF-8");
				
				String rootPath = Utility.getRootPath(path);
				
				// Cached text is parsed with fDeferred false, so there is no page-load wait and no
				// deferred actions run.
				parseRFML(false, src, rootPath, mActivity, mObjectList);
			} catch (Exception ex) {
				Utility.LogException("RFLayoutWidget", ex);
			}
		} else {
			String localRootPath;
			
			//
			// no parent widget, so it must be a file relative to the viz source
			//
			if (rfParentUserWidget == null) {
				localRootPath = LoadView.getCurrentViewPath();
			} else {
				//
				// parent user widget, so it has all the path info we need
				//
				localRootPath = rfParentUserWidget.getDownloadPrefix();
			}
			
	    	// A failure to open or parse the asset leaves this false and falls through to the web
	    	// request.
	    	boolean fLocal = false;
	    	
	    	try {
	    		fLocal = parseUserWidgetFromEmbeddedAsset(getActivity(), mLoadFrom, localRootPath);
	    	} catch (Exception ex) {
	    	}

	    	//
    		// if we weren't able to open a local resource, try it as a web-based resource
    		//
			if (!fLocal) {
				// The reply arrives later on the handler, where the parse runs deferred.
				WebService.makeRequest(url, LoadView.getUsername(), LoadView.getPassword(), 
		    			false, null, null, new RFUserWidgetHandler());
			}
		}
    }
    
    /**
     * Built with no looper argument, so it handles messages on the thread that called
     * loadUserWidget.
     */
    protected class RFUserWidgetHandler extends Handler {			    	
    	@Override
    	public void handleMessage(Message msg) {   		
    		// Any other what value is ignored, and the widget keeps no children.
    		if (msg.what == 0) {	// successful request
    			WebRequest webRequest = (WebRequest) msg.obj;
    			
    			HttpEntity entity = webRequest.getHttpEntity();
    			
    			InputStream is = null;
	    		
    			try {
    				is = entity.getContent();
    				
    				// The buffer from this wrapper is stored only after parsing, once the parser
    				// has read the body through it.
    				CacheInputStream cis = new CacheInputStream(is, (int) entity.getContentLength());    				
    				
    				String rootPath = Utility.getRootPath(webRequest.getURL());
    				
    				InputSource src = new InputSource(cis);
    				
    				src.setEncoding("UTF-8");
    				
    				parseRFML(true, src, rootPath, mActivity, mObjectList);
            		
    				Config.getTextCache().addBytes(webRequest.getURL(), cis.getCacheBuffer(), 
    						cis.getCacheBuffer().length);
    			} catch (Exception ex) {
    				Utility.LogException("RFLayoutWidget", ex);
    			} finally {
    				if (is != null) {
    					try {
    						is.close();
    					
    						is = null;
    					} catch (Exception ex) {
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Returns true once the asset is opened and parsed. A failure to open it propagates to the
     * caller.
     */
    public boolean parseUserWidgetFromEmbeddedAsset(Activity activity, String xmlAssetFile, String rootPath) throws Exception {
    	InputStream is = null;

		//
		// asset paths must not start with '/'
		//
		if (xmlAssetFile.charAt(0) == '/') {
			xmlAssetFile = xmlAssetFile.substring(1);
		}
		
		AssetManager assetManager = activity.getAssets();
		
		try {
			is = assetManager.open(xmlAssetFile);
	
			try {
				InputSource src = new InputSource(is);
				
				src.setEncoding("UTF-8");
				
				parseRFML(false, src, rootPath, mActivity, mObjectList);

			} catch (Exception ex) {
				Utility.LogException("RFLayoutWidget", ex);
				return false;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
					
					is = null;
				} catch (Exception ex) {
					// Returning from finally replaces any earlier result or pending exception with
					// false.
					return false;
				}
			}
		}

    	return true;
    }
    
    /**
     * Replaces this widget's children and properties with those parsed from src. It always returns
     * this widget, and parse errors are logged rather than thrown.
     */
    public RFWidget parseRFML(boolean fDeferred, InputSource src, String rootPath, Activity activity, List<RFObject> objectList) throws Exception {
    	RFLayoutWidget topWidget = this;
    	
    	//
    	// set our global InParseView boolean to true to tell our controls that
    	// we're loading their properties not from serialized data but by parsing raw native model data, 
    	// which is distinctly different
    	//
    	LoadView.setInParseView(true);
    	
    	// The finally block clears the flag on every path, including failed parses.
    	try {
        	RFActivityInterface rfActivityInterface = (RFActivityInterface) activity;
        	LoadView loadView = rfActivityInterface.getLoadView();
      		// The caller's values are saved before clearing so they survive the parse and can be
      		// merged back.
      		List<TagValue> callerTagValues = getTagValues();
        	
    		//
    		// disconnect our tagvalues
    		//
        	setTagValues(new ArrayList<TagValue>());
    		
    		RFMLParser parser = new RFMLParser(activity, this, loadView, objectList);
        		
    		parser.doParse(src, 0);
    		
			List<RFObject> dataProviders = parser.getDataProviders();
			
			//
			// data providers report to our update parent, not to us
			//
			for (Iterator<RFObject> iterProvider = dataProviders.iterator(); iterProvider.hasNext(); ) {
				// The cast expects only RFDataProvider objects; anything else throws and is
				// logged.
				RFDataProvider provider = (RFDataProvider) iterProvider.next();
				
				provider.setParentWidget(getUpdateParent());
			}
    		
			//
			// add all data providers to our global object list
			//
			objectList.addAll(dataProviders);
    				
			RFWidgetContainer updateParent = (RFWidgetContainer) getUpdateParent();
			
    		//
    		// realize and attach the parsed children
    		//
    		RFWidget[] children = getSubwidgets();
    		
    		for (RFWidget child : children) {
    			//
    			// need to do this so that children's needLayout flag gets set
    			//
    			child.realizeView(activity, objectList);
    			
    			addSubview(child);
    		}
    		
    		setUserWidget(true);
    		
    		// Nested user widgets resolve their own load-from paths against this prefix.
    		setDownloadPrefix(rootPath);
    		
    		//
    		// use the view's own properties, then merge in the caller's
    		//
    		List<TagValue> list = parser.getViewProperties();
    		
    		setTagValues(list);
    		
    		mergeTagValues(callerTagValues);
    		
    		// Must follow the merge so the combined list, including the caller's values, is
    		// applied.
    		setPropertiesRecursively();
    		
    		//
    		// whatever else isn't right, it certainly needs a layout
    		//
    		setLayoutFlag(true);
    		
    		//
    		// when loaded asynchronously, wait for the page, lay it out and run the deferred actions
    		//
    		if (fDeferred) {
    	        // Only the deferred path waits, blocking this thread until the page is loaded. The
    	        // page's build notifies on the UI thread, so that thread cannot wait for it and goes
    	        // on at once; the flag is read under the lock, so a notify cannot come between.
    	        if (Looper.myLooper() != Looper.getMainLooper()) {
    	        	//
    	        	// block until the page has finished loading
    	        	//
    				synchronized (LoadView.getWaitObject()) {
    					while (!LoadView.isPageLoaded())
    						LoadView.getWaitObject().wait();
    				}
    	        }
    	        
    	        // the whole page, as LoadView.layout() flags it, so the widgets after this one move
    	        loadView.getMainWidget().setLayoutFlag(true);
    	        LoadView.layoutImmediate(loadView.getMainWidget());
    	        
    	        loadView.getMainWidget().getView().invalidate();
    	        
    	        //
    	        // for each control we've loaded, execute every [onLoad] tag
    	        //
				LoadView.executeDeferredActions(objectList);
				
				//
				// data providers run their onLoads here, now that the whole tree is ready
				//
				for (Iterator<RFObject> iterProviders = dataProviders.iterator(); iterProviders.hasNext(); ) {
					RFDataProvider provider = (RFDataProvider) iterProviders.next();
					
					// Providers were pointed at the update parent above; here they are pointed at
					// this widget before their properties are applied again.
					provider.setParentWidget(this);
					
					provider.setProperties(provider.getTagValues(), true, false);
					
					if (provider != null && provider.executeOnLoad()) {
						try {
							provider.execute(provider, objectList);
						} catch (Exception ex) {
							Utility.LogException("RFLayoutWidget", ex);
						}
					}
				}
    		}
    	} catch (Exception ex) {
    		Utility.LogException("RFLayoutWidget", ex);
    	} finally {
        	LoadView.setInParseView(false);
    	}
    	
    	return topWidget;
    }
    
    @Override
	public void applyLayout() {
    	// Layout is skipped until a view exists.
    	if (getView() != null) {
    		super.applyLayout();
    	}
    }
}
