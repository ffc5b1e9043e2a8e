/*
 * Holds structured data that shortcode XPath expressions read, and keeps the results of those
 * evaluations in a lookup cache. execute() gets raw text from the data property, from the text
 * cache, or from an HTTP request sent through NetworkOperation. Inline or cached text is processed
 * at once through handleData and processStream; network text arrives later in
 * RFDataHandler.handleMessage. On each path mVectorLookupTable is cleared before the new data is
 * processed, dependent objects are refreshed through updateDependentTargets, and the "success" or
 * "failed" actions run, then "load-finished". Lookups such as getStringValue and getLengthValue
 * check the cache first, then evaluate XPath against the handle from getXMLData and cache what
 * they find.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.SetPropertyRunnable;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.FilterASCIIInputStream;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.xpath.XPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpEntity;

/**
 * RFDataProvider is a base class that defines the methods handle data that 
 * provides structured data which is source for XPath expressions in the DalriLio
 * Shortcode.
 */
public class RFDataProvider extends RFObject {

    // constants
    protected static final String TAG = "RFDataProvider";
    
    // maximum number of rows
    protected static final int MAX_ROWS = 32;

    // cache of evaluated xpath expressions, keyed by reference
    protected Hashtable<String, DataProviderCache> mVectorLookupTable = 
    	new Hashtable<String, DataProviderCache>();

    /**
     * Set through setParentWidget; both getParentWidget and findParentUserWidget return it
     * unchanged.
     */
    protected RFWidget mParentWidget;

    
    public RFDataProvider(Activity activity, 
            String tagName, 
            List<RFObject> changeList) {
        super(activity, tagName, changeList);

        // Once the superclass is built, the provider starts with a new, empty action list.
        mActionList = new ArrayList<>();
    }

    public void clearCache() {
    	// Swaps in a new table instead of removing entries one by one. Both load paths call this
    	// before new data is processed, so lookups made afterwards cannot return results computed
    	// from the previous data.
    	mVectorLookupTable = new Hashtable<String, DataProviderCache>();
    }

    /**
     * Keys are references such as listDataPath + "/" + elementReference. Any key that begins with
     * the given path is dropped: clearCache("list") removes "list/name" and "list/price" and keeps
     * "other/name".
     */
    public void clearCache(String dataRowPath) {
    	List<String> removeList = new ArrayList<String>();
    	
    	Iterator<Map.Entry<String, DataProviderCache>> iter = 
    		mVectorLookupTable.entrySet().iterator();
    	while (iter.hasNext()) {
    		Map.Entry<String, DataProviderCache> entry = iter.next();
    		String key = entry.getKey();
    		if (key.startsWith(dataRowPath)) {
    			removeList.add(key);
    		}
    	}
    	
    	// Removal happens in a second pass so the table is not changed while its entry-set
    	// iterator is in use, which would make that iterator throw
    	// ConcurrentModificationException.
    	Iterator<String> iterRemove = removeList.iterator();
    	while (iterRemove.hasNext()) {
    		String removeKey = iterRemove.next();
    		mVectorLookupTable.remove(removeKey);
    	}
    }
    
    /**
     * set() receives whatever the superclass returns after it processes the list. The empty list
     * returned here tells the caller that no properties are left over.
     */
    public List<TagValue> setPropertiesInternal(
    		List<TagValue> propertyList, boolean fAddShortcodes, boolean fExecute) 
    		throws RFShortcodeException {
        set(super.setPropertiesInternal(propertyList, fAddShortcodes, fExecute));
        return new ArrayList<TagValue>();
    }

    /**
     * get() fills every value; the empty list tells the caller nothing is left over.
     */
    public List<TagValue> getPropertiesInternal(List<TagValue> propertyList) {
        get(propertyList);
        return new ArrayList<TagValue>();
    }

    /** Get the dataHandle value
     * 
     */
    public long getXMLData() {
        // This class has no parsed handle and returns 0. getString, getStringList and
        // getStringListLength treat 0 as not ready: they log an error and return null or -1
        // instead of evaluating.
        return 0;
    }

    /**
     * Each object in mNotifyChildList is updated with this provider's id as the source of the
     * change; the values it read from this provider before are evaluated again.
     */
    @SuppressWarnings("rawtypes")
    public void updateDependentTargets(List<RFObject> objectList) throws 
    	XPathExpressionException, RFShortcodeException 
    {
        // get list of objects that should be changed because of item has changed 
        Iterator iter = mNotifyChildList.iterator();
        
        // update dependent targets
        while (iter.hasNext()) { 
            RFObject target = (RFObject) iter.next();
            TagValue.findShortcode(target.getTagValues(), "data", mID);
            TagValue.findShortcode(target.getTagValues(), "data-row-count", mID);
            // Each target gets this provider's id, so the target re-evaluates only the properties
            // that read from this provider. For this class's own update(), see the filter below.
            target.update(true, true, objectList, mID);
        }       
    }
    
    /**
     * As a widget does, the properties that read the given id are posted to the UI thread, where
     * the provider runs again when autoExecute says so (a data-location read from another provider).
     */
    @Override
    public void update(boolean fAddShortcodes, boolean fExecute, List<RFObject> objectList, String id) {
        // Only tag values that reference the given id are kept. If none match, nothing is posted
        // and the provider does not run again.
        List<TagValue> filteredTagValueList = TagValue.filterTagValuesById(getTagValues(), id);
        if (!filteredTagValueList.isEmpty())
            mActivity.runOnUiThread(new SetPropertyRunnable(this, this, filteredTagValueList, objectList));
    }

    /**
     * When the incoming list sets neither data-location nor data, the auto-load property decides,
     * with "YES" as the default. Setting either property always allows execution, so changing the
     * source address reloads even when auto-load is "NO".
     */
    public boolean autoExecute(List <TagValue> propertyList) {
        boolean mayExecute;
        
        if (TagValue.find("data-location", propertyList) == null && TagValue.find("data",
                propertyList) == null) {
            mayExecute = Utility.getBoolean(getStringProperty("auto-load", "YES"));
        } else {
            mayExecute = true;
        }
        return mayExecute;
    }
    
    /**
     * Unlike autoExecute, this looks only at auto-load (default "YES") and ignores which
     * properties are being set.
     */
    public boolean executeOnLoad() {
    	return Utility.getBoolean(getStringProperty("auto-load", "YES"));
    }

    public boolean applyFunction(String function, 
            RFPropertiesImpl properties, 
            List<RFObject> objectList)
    throws RFActionException, RFShortcodeException, Exception {
        boolean fSuccess = false;
        
        // The superclass gets the first chance to handle the function. Only when it declines does
        // "refresh" run execute with this provider as the caller. Any other unhandled name returns
        // false.
        if (super.applyFunction(function, properties, objectList)) {
            fSuccess = true;
        } else if (function.equals("refresh")) {
            try {
                fSuccess = execute(this, objectList);
            } catch (Exception ex) {
                // Every failure of execute is logged, then rethrown as RFActionException carrying
                // the original message.
                Utility.LogException(TAG, ex);
                throw new RFActionException(ex.getMessage());
            }
        }

        return fSuccess;
    }

    /**
     * Each property whose name starts with "request_header" becomes a request header named by the
     * text after the first dot. For example, "request_header.Accept" = "text/xml" adds the header
     * Accept: text/xml. With no dot, indexOf gives -1 and the whole property name is used.
     */
    public void setRequestHeaders(NetworkOperation wr) {
        int ichDot;

        Set<Map.Entry<String, RFPropertiesImpl.Property>> entrySet = mPropertyTable.entrySet();
        @SuppressWarnings("rawtypes")
        Iterator iter = entrySet.iterator();
        while(iter.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, RFPropertiesImpl.Property> entry = (Map.Entry<String, RFPropertiesImpl.Property>) iter.next();
            String tag = entry.getKey();
            RFPropertiesImpl.Property value = entry.getValue();
            if (tag.startsWith("request_header")) {
                ichDot = tag.indexOf('.');
                String headerName = tag.substring(ichDot + 1);
                wr.addRequestHeader(headerName, value.toString());
            }       
        }
    }


    /**
     * Properties starting with "submit_value" are appended to the address as a query string, or to
     * the query it has. The text after the first dot is the name; name and value are each
     * URL-encoded as UTF-8.
     */
    public String addSubmitValues(String httpAddr) throws UnsupportedEncodingException {

        int ichDot;

        Set<Map.Entry<String, RFPropertiesImpl.Property>> entrySet = mPropertyTable.entrySet();

        // fFirst is true when the address has no query yet, so the first pair starts it with '?'
        // and later pairs add '&'.
        boolean fFirst = httpAddr.indexOf('?') < 0;   // joined with '&' to a query the address has

        @SuppressWarnings("rawtypes")
        Iterator iter = entrySet.iterator();
        while(iter.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, RFPropertiesImpl.Property> entry = (Map.Entry<String, RFPropertiesImpl.Property>) iter.next();
            String tag = entry.getKey();
            RFPropertiesImpl.Property value = entry.getValue();
            if (tag.startsWith("submit_value")) {
                ichDot = tag.indexOf('.');
                String headerName = tag.substring(ichDot + 1);
            
                if (fFirst) {
                    httpAddr = httpAddr + "?";
                    fFirst = false;
                } else {
                    httpAddr = httpAddr + "&";
                }

                httpAddr = httpAddr + URLEncoder.encode(headerName, "UTF-8") + "=" +
                        URLEncoder.encode(value.toString(), "UTF-8");   
            }
        }

        return httpAddr;
    }


    /**
     * Throws for a null expression, strips namespace prefixes, and counts the matches with
     * XPath.xpathCount on the current handle. Any failure, including from the count itself,
     * becomes RFDataProviderException. This method does not check whether the handle is 0;
     * getStringListLength does that before calling it.
     */
    public int getCount(String xpathRef) throws RFDataProviderException {
        String xpathRefStraight;
        int count;

        if (xpathRef == null) {
            throw new RFDataProviderException("getCount: xpath expression is NULL");
        }
        
        long xmlData = getXMLData();

        xpathRefStraight = RFShortcode.removeNamespacePrefix(xpathRef);

        try {
            long l1;
            long l2;

            l1 = System.currentTimeMillis();
            count = XPath.xpathCount(xmlData, xpathRefStraight);
            l2 = System.currentTimeMillis();

            Log.d(LoadView.TAG_TIME, "XPath: " + xpathRef + " " 
                    + (l2 - l1) + " " +  "msec");

        } catch (Exception ex) {
            throw new RFDataProviderException("failed to evaluate xpath expression " +
                    xpathRefStraight);
        }

        return count;
    }

    /**
     * -1 means nothing is cached under the tag; getLengthValue relies on this to decide whether to
     * evaluate.
     */
    public int getVectorLength(String tag) {
        DataProviderCache dpc;

        dpc = mVectorLookupTable.get(tag);

        if (dpc != null) {
            return dpc.getLength();
        }

        return -1;
    }

    /**
     * Returns null when nothing is cached under the tag. getStringValue(listDataPath, ...) then
     * evaluates the list instead.
     */
    public String[] getVector(String tag) {
        DataProviderCache dpc;

        dpc = mVectorLookupTable.get(tag);

        if (dpc != null) {
            return dpc.getVector();
        }

        return null;
    }

    /**
     * Returns null on a cache miss, which makes getStringValue fall back to getString.
     */
    public String getScalar(String tag) {
        DataProviderCache dpc;

        dpc = mVectorLookupTable.get(tag);

        if (dpc != null) {
            return dpc.getValue();
        }

        return null;
    }

    /**
     * The length is stored only when no vector is cached under the same tag, so an entry that
     * holds the list values is not replaced by one that holds only a count.
     */
    public void addLength(String tag, String xpathExpr, int length) {
        DataProviderCache dpc;

        // only add if no vector is cached for the tag
        if (getVector(tag) == null) {
        	dpc = new DataProviderCache(length, xpathExpr);
        	mVectorLookupTable.put(tag, dpc);
        }

    }

    public void addScalar(String tag, String xpathExpr, String scalar) {
        DataProviderCache dpc;

        // A null value is not stored. A null lookup result therefore keeps meaning "not cached".
        if (scalar != null) {
            dpc = new DataProviderCache(scalar, xpathExpr);
            mVectorLookupTable.put(tag, dpc);
        }
    }

    public void addVector(String tag, String xpathExpr, String[] vector) {
        DataProviderCache dpc;

        // Null vectors are skipped for the same reason as null scalars.
        if (vector != null) {
            dpc = new DataProviderCache(vector, xpathExpr);
            mVectorLookupTable.put(tag, dpc);
        }
    }

    // get value by xpath reference
    public String getStringValue(String reference) throws RFDataProviderException {
        String value = null;
        
        // On a cache hit the cached scalar is returned. Otherwise getString evaluates the
        // reference and caches it, so the next call with the same reference is a hit. The result
        // is null when the handle is not ready.
        String valueOrig = getScalar(reference);
        if (valueOrig != null) {
            value = valueOrig;
        } else {
            valueOrig = getString(reference);
        }
        
        if (valueOrig != null) {
            value = valueOrig;
        } else {
            value = null;
        }
        
        
        return value;
    }    


    // get value by [list reference]/[relative element xpath reference]
    public String getStringValue(String listDataPath, 
            String elementReference, int dataRow) throws RFDataProviderException {
        String[] vector = null;
        String value = null;

        // The key is built the same way getStringList caches its result, so after one evaluation
        // every other row of the same list comes from the cache. A negative row, a row past the
        // end, or a null element gives null. For example, with a 3-element vector, dataRow 3
        // returns null.
        String reference = listDataPath + "/" + elementReference;
        vector = getVector(reference);
        
        if (vector == null) { 
        	vector = getStringList(listDataPath, elementReference);
        } 
        
        if (vector != null && dataRow >= 0 
                && dataRow < vector.length && vector[dataRow] != null) {
            value = vector[dataRow]; 
        }
        
        return value;
    }    


    public int getLengthValue(String elementReference) throws RFDataProviderException {

        int length = -1;

        // The cached length is used first. Only on -1 is the XPath count run, and that also caches
        // the length.
        length = getVectorLength(elementReference);
        if (length == -1) {
            length = getStringListLength(elementReference);
        }
        
        return length;
    }

    /**
     * Returns -1 and logs when the handle is 0. Otherwise it counts through getCount and caches
     * the count under the full reference; any failure is rethrown as RFDataProviderException.
     */
    public int getStringListLength(String fullElementReference) 
    throws RFDataProviderException {
        int numElements = -1;

        long xmlData = getXMLData();

        if (xmlData == 0) {
            Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
        } else {
            try {
                long l1;
                long l2;

                l1 = System.currentTimeMillis();
                numElements = getCount(fullElementReference);
                l2 = System.currentTimeMillis();

                Log.d(LoadView.TAG_TIME, "XPath: " + fullElementReference + " " 
                        + (l2 - l1) + " " +  "msec");

                // add to list cache
                addLength(fullElementReference, fullElementReference, numElements);

            } catch (Exception ex) {
                throw new RFDataProviderException("failed to evaluate xpath expression " + fullElementReference);
            }
        }

        return numElements;
    }

    /**
     * Evaluates listDataPath + "/" + elementReference as one XPath vector and caches it under that
     * un-stripped reference. Returns null only when the handle is 0. An empty or null result, like
     * any evaluation error, ends in RFDataProviderException.
     */
    public String[] getStringList(String listDataPath, 
            String elementReference) throws RFDataProviderException {
        String[] vector = null;
        String xpathElementFullReference;
        String fullElementReference;
        long xmlData = getXMLData();

        if (xmlData != 0) {
        	
        	fullElementReference = listDataPath + "/" + elementReference;
        	xpathElementFullReference = RFShortcode.removeNamespacePrefix(
        			fullElementReference);

        	try {
        		long l1;
        		long l2;

        		l1 = System.currentTimeMillis();
        		Object[] listElement = XPath.xpathVector(xmlData, 
        				xpathElementFullReference);
        		l2 = System.currentTimeMillis();

        		Log.d(LoadView.TAG_TIME, "XPath: " + xpathElementFullReference + " " 
        				+ (l2 - l1) + " " +  "msec");

        		if (listElement != null && listElement.length != 0) {
        			int numElements = listElement.length;

        			vector = new String[numElements];
        			for (int i=0; i<numElements; i++) {
        				// Each element is cast to String. A non-string element throws
        				// ClassCastException, which the catch below wraps.
        				vector[i] = (String)listElement[i];
        			}
        			
        			// add to list cache
        			addVector(fullElementReference, fullElementReference, vector);

        		} else {
        			throw new RFDataProviderException(
        					"failed to resolve reference " + xpathElementFullReference);
        		}
        	} catch (Exception ex) {
        		throw new RFDataProviderException("failed to evaluate xpath expression " + 
        				xpathElementFullReference);
        	}
        } else {
            Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
        }

        
        return vector;
    }


    // can handle only XPath expressions directly working off the source provider
    public String getString(String reference) throws RFDataProviderException {
        String xpathRefStraight;
        String value = null;

        // A handle of 0 means no data yet: the method logs and returns null instead of throwing.
        long xmlData = getXMLData();

        if (xmlData == 0) {
            Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + reference);
        } else {

            xmlData = getXMLData();

            xpathRefStraight = RFShortcode.removeNamespacePrefix(reference);

            try {
                long l1;
                long l2;

                l1 = System.currentTimeMillis();
                value = XPath.xpathScalar(xmlData, xpathRefStraight);
                l2 = System.currentTimeMillis();

                Log.d(LoadView.TAG_TIME, "XPath: " + xpathRefStraight + " " 
                        + (l2 - l1) + " " +  "msec");

                Log.d(TAG, "shortcode reference = " + reference 
                        + " xpath node reference = " + xpathRefStraight + " source = " + getId());

                if ( value != null) {
                    // The value is cached under the reference as given, with prefixes, which is
                    // the key getStringValue looks up through getScalar.
                    addScalar(reference, reference, value);
                } else {
                    throw new RFDataProviderException("failed to resolve reference " + xpathRefStraight);
                }
            } catch (Exception ex) {
                throw new RFDataProviderException("failed to evaluate xpath expression " + xpathRefStraight);
            }
        }

        return value;
    }


    // message handler class
    public class RFDataHandler extends Handler {

        /**
         * mObjectList is passed to updateDependentTargets and to each action run, and
         * mCallerObject is the object whose wait count execute incremented. handleMessage
         * decrements that count once in both the success and failure branches.
         */
        protected List<RFObject> mObjectList;
        protected RFDataProvider mProvider;
        protected RFObject mCallerObject;

        /**
         * Binds the handler to the given looper, so handleMessage runs on that looper's thread.
         */
        public RFDataHandler(Looper looper, RFObject callerObject, List<RFObject> objectList, 
                RFDataProvider provider) {
            super(looper);
            mObjectList = objectList;
            mProvider = provider;
            mCallerObject = callerObject;
        }

        /**
         * Uses Handler's no-looper constructor, which binds to the Looper of the thread creating
         * it. execute builds the handler with this constructor, so responses are handled on the
         * thread that called execute.
         */
        public RFDataHandler(RFObject callerObject, List<RFObject> objectList, RFDataProvider provider) {
            mObjectList = objectList;
            mProvider = provider;
            mCallerObject = callerObject;
        }


        /**
         * On success msg.obj is the WebRequest. In any other case msg.obj is taken to be the
         * Exception that ended the request.
         */
        public void handleMessage(Message msg) {
            CacheInputStream cis = null;
            
            // 0 means the network operation completed
            if (msg.what == WebService.SUCCESS) {
                // success
                WebRequest wr = (WebRequest)msg.obj;
                // The entity supplies the content length used to size the buffer the response is
                // copied into.
                HttpEntity entity = wr.getHttpEntity();

                // Cached lookups from the previous data are dropped before the new response is
                // processed.
                clearCache();

                try {
                    // get an input stream for the httpresponse
                    InputStream nis = wr.getInputStream();
                	FilterASCIIInputStream fas = new FilterASCIIInputStream(nis);
                    
                    // CacheInputStream records the bytes processStream reads, so the same response
                    // can then be stored as raw-data-response, added to the text cache and saved,
                    // without being read again.
                    cis = new CacheInputStream(nis, (int) entity.getContentLength());

		    long l1 = System.currentTimeMillis();
                    // populate the data handle - this takes time
                    processStream(cis);
                    long l2 = System.currentTimeMillis();
		    // The recorded bytes are turned into text with the platform default charset.
		    String str = new String(cis.getCacheBuffer());
		    
                    // Stored under the request URL. execute looks the cache up using the download
                    // address with submit values added.
                    if (getStringProperty("allow-cache", "NO").equals("YES")) {
                        Config.getTextCache().addBytes(wr.getURL(),
                                cis.getCacheBuffer(), 
                                cis.getCacheBuffer().length);
                    }
                    // getStringProperty, processStream and saveToLocation here belong to the
                    // enclosing provider. execute passes that same provider as mProvider, so both
                    // refer to one object.
                    mProvider.setStringProperty("raw-data-response", str);
                    String saveToLocation = getStringProperty("save-to-location", null);
                    if (saveToLocation != null) {
                    	saveToLocation(saveToLocation, str);
                    }

                    Log.d(LoadView.TAG_TIME, "processing raw data for " + 
                            getId() + " " + 
                            (l2 - l1) + " " + "msec");

                    // update objects in the object list that have a dependency
                    // on the data provider
                    mProvider.updateDependentTargets(mObjectList);

                    // notify listeners that action has succeeeded
                    mProvider.executeMatchingActions("success", mObjectList);


                } catch (Exception ex) {
                    
                    // notify listeners that action has failed (e.g. bad URL?)
                    mProvider.executeMatchingActions("failed", mObjectList);

                    // On failure the "failed" actions run first, then the URL is logged and a
                    // short toast is shown. The finally block still removes the progress dialog
                    // and closes the stream.
                    Utility.LogException(TAG, ex);

                    Log.e(TAG, "handle message failed " + ex.getMessage());
                    Log.e(TAG, "while reading from " + wr.getURL());

                    // display message to user
                    String errorMessage;
                    errorMessage = mActivity.getString(R.string.network_request_failed) + wr.getURL();

                    Toast msg1 = Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT);
                    msg1.show();

                } finally {
                    // cleanup and call back
                    LoadView.removeDialog(mActivity, RFConstants.DIALOG_PROGRESS);
                
                    if (cis != null) {
                        try {
                            cis.close();
                        } catch (IOException ioex) {
                            Utility.LogException(TAG, ioex);
                        }
                    }                       
                }                   

                // call back
                mCallerObject.decrementActionWaitCount();
                
                // execute the matching load finished to the provider
                mProvider.executeMatchingActions("load-finished", mObjectList);
                
            } else {
                // failure / exception
                LoadView.removeDialog(mActivity, RFConstants.DIALOG_PROGRESS);

                // notify listeners that action has failed
                mProvider.executeMatchingActions("failed", mObjectList);

                // Failure branch: no stream was opened, so only the dialog is removed before the
                // "failed" actions, the log entry and the toast.
                Exception ex = (Exception)msg.obj;

                Utility.LogException(TAG, ex);
                
                // use the url for the error message
                String errUrl = mActivity.getString(R.string.unknown);
                
                // The message shows the raw data-location value, not the expanded URL. The
                // "unknown" string is used when that property is absent.
                TagValue tv = TagValue.find("data-location", mProvider.getTagValues());
                if (tv != null) {
                    errUrl = tv.mValue;
                }

                Log.e(TAG, "handle message failed " + ex.getMessage() + 
                        " url = " + errUrl);
                
                // display message to user
                String errorMessage = mActivity.getString(R.string.network_request_failed) + 
        			" " + ex.getMessage() +  " " + errUrl;
                
	            Toast msg1 = Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT);
	            msg1.show();

                // call back
                mCallerObject.decrementActionWaitCount();
                
                // execute the matching load finished to the provider
                mProvider.executeMatchingActions("load-finished", mObjectList);
            }
        }
    }


    /**
     * Reads the whole stream into a string and stores it as the data property. A later execute
     * with no data-location then reprocesses that stored text.
     */
    public void processStream(InputStream nis) throws Exception {

    	String str = FileUtility.readToString(nis);
    	setStringProperty("data", str);
    }
    
    public boolean execute(RFObject provider, List<RFObject> objectList) 
    	throws Exception {
    	
        String httpAddr = null;
        String auth;
        boolean fSuccess = true;
        RFDataHandler dataHandler;    

        String str = null;
        
        // "load-started" runs before any source is chosen, so it fires for inline, cached and
        // network loads alike.
        executeMatchingActions("load-started", objectList);
         
        httpAddr = getStringProperty("data-location", null);
        boolean useCache = getStringProperty("allow-cache", 
        "NO").equals("YES");

        String saveToLocation = getStringProperty("save-to-location", null);
        
        // The cache is consulted only when an address is set and allow-cache is "YES". On a miss
        // str stays null and the network branch runs. The inline data property is read only when
        // there is no address.
        if (httpAddr != null && useCache) {
            // see if the data is in the cache, stored whole under the address it was fetched from
            InputStream cached = Config.getTextCache().getInputStream(
                    addSubmitValues(LoadView.getDownloadUrl(this, httpAddr)));
            if (cached != null)
                str = FileUtility.readToString(cached);
        } else if (httpAddr == null) {
        	str = getStringProperty("data", null);
        }

        
        
        // Inline or cached text is handled synchronously. fSuccess becomes false only when
        // processing throws, and "load-finished" runs in both outcomes.
        if (str != null) {
        	
            // data comes from the cache or directly in the data property
            setStringProperty("raw-data-response", str);

        	clearCache();
        	
            Log.d (TAG, "data = " + str);
            
            // populate the data handle - this takes time
            try {
            	
                long l1 = System.currentTimeMillis();
            
                // handle data
                handleData(str);
                if (saveToLocation != null) {
                	saveToLocation(saveToLocation, str);
                }

                
                long l2 = System.currentTimeMillis();

                Log.d(LoadView.TAG_TIME, "processing raw data for " + 
                        getId() + " " + 
                        (l2 - l1) + " " + "msec");

                //	update objects in the object list that have a dependency
                // on the data provider
                updateDependentTargets(objectList);

                // notify listeners that action has succeeeded
                executeMatchingActions("success", objectList);
                fSuccess = true;

            } catch (Exception ex) {
                fSuccess = false;

                Utility.LogException(TAG, ex);

                // notify listeners that action has failed (e.g. bad URL?)
                executeMatchingActions("failed", objectList);

                Log.e(TAG, "while reading from " + httpAddr);
                }

                // execute the matching load finished to the provider
                executeMatchingActions("load-finished", objectList);
                
            } else if (httpAddr != null) {   

                // Network branch: fSuccess stays true here, which means the request was issued,
                // not that data arrived. The handler reports the result later.
                httpAddr = LoadView.getDownloadUrl(this, httpAddr);
                // does GET by default        
                auth = getStringProperty("auth-method", null);
                String authUsername = getStringProperty("auth-username", null);
                String authPassword = getStringProperty("auth-password", null);
                String method = getStringProperty("method", "get");
                String contentType = getStringProperty("content-type", null);
                boolean fPost = method.equalsIgnoreCase("post");
                String body = getStringProperty("http-body", null);
                NetworkOperation wr;
                
                // Incremented before the request is sent so that the decrement in handleMessage
                // balances it.
                provider.incrementActionWaitCount();

                // add "submit_value." properties to the list of parameters
                httpAddr = addSubmitValues(httpAddr);
                dataHandler = new RFDataHandler(provider, objectList, this);

                BackgroundHandler bgh = new BackgroundHandler(dataHandler);
                wr = new NetworkOperation(httpAddr, 
                		authUsername,
                		authPassword,            		
                		bgh);
                
                if (fPost) {
                    wr.usePost();
                }

                // set the content type
                wr.setContentType(contentType);
                wr.setBody(body);

                // execute the async message 
                setRequestHeaders(wr);
                // The request is queued before the progress dialog is shown. The handler removes
                // the dialog on both success and failure.
                WebService.makeRequest(wr);

                // kick up activity indicator
                if (getBooleanProperty("hide-activity-indicator", false) == false) {
                    LoadView.showDialog(mActivity, RFConstants.DIALOG_PROGRESS);
                }

                // processing will happen when call back handler method is
                // invoked
            }

            return fSuccess;    
    }
    
    /**
     * Example shape: name(id) followed by the tag value list's own string form.
     */
    public String toString() {
        return mName + "(" + getId() + ")" + mTagValues.toString();
    }
    
    public void saveToLocation(String loc, String data) {
		FileOutputStream fos = null;
		
	
		if (loc.startsWith("doc://")) {
			try {
				String fileName = loc.substring("doc://".length());
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);  
		        File file = new File(path, fileName);
		        String basePath = path.getCanonicalPath();
		        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
		        	throw new IOException("invalid file name " + fileName);
		        }
		        // Creates any subfolders named in the path, such as "reports" above, before the
		        // file is opened.
		        file.getParentFile().mkdirs();
		        
				fos = new FileOutputStream(file);
				byte[] bytes = data.getBytes();
				fos.write(bytes, 0, bytes.length);
			} catch (Exception ex) {
			 	 Utility.LogException(TAG, ex);				
			} finally {
				if (fos != null) {
					try { fos.close(); } catch (Exception ex) { }
				}
			}
		} else if (loc.startsWith("cache://")) {
			String fileName = loc.substring("cache://".length());
			Context context = getActivity().getApplicationContext();
			
			try {
				// openFileOutput writes into the app's private files directory in MODE_PRIVATE; a
				// name containing a path separator makes it throw, and that exception is caught
				// below.
				fos = context.openFileOutput(fileName, Activity.MODE_PRIVATE);
				byte[] bytes = data.getBytes();
				fos.write(bytes, 0, bytes.length);
			} catch (Exception ex) {
			} finally {
				if (fos != null) {
					try { fos.close(); } catch (Exception ex) { }
				}
			}
		}
		
	}
    
    /**
     * Routes inline or cached text through the same processStream used for network responses, so
     * both kinds of source are parsed the same way.
     */
    public void handleData(String data) throws Exception {
    	InputStream is = new StringBufferInputStream(data);
    	processStream(is);
    }
    
    public void setParentWidget(RFWidget parentWidget) {
        mParentWidget = parentWidget;
    }

    public RFWidget getParentWidget() {
        return mParentWidget;
    }

    /**
     * Returns the same widget as getParentWidget.
     */
    public RFWidget findParentUserWidget() {
        return mParentWidget;
    }

    
    /**
     * Keeps, in input order, the providers whose update parent is null; these are the roots of the
     * update trees. The input list is not modified, and an empty list gives an empty result.
     */
    static public List<RFDataProvider> createForest(List<RFDataProvider> list) {
        List<RFDataProvider> treeForest = new ArrayList<RFDataProvider>();

        Iterator<RFDataProvider> iter = list.iterator();
        while (iter.hasNext()) {
            RFDataProvider lv = iter.next();
            if (lv.getUpdateParent() == null) {
                treeForest.add(lv);
            }
        }
        return treeForest;
    }
}
