/*
 * Wraps one HTTP request as a Runnable that the queue in WebService hands to a thread pool, and
 * sends its outcome to every Android Handler attached to it. A constructor fixes the URL and
 * builds a WebServiceHelper that does the actual fetch. usePost, setBody and the other setters
 * only forward to that helper, so they must be called before the operation runs. An equal
 * operation queued later merges its handlers into this pending one through addHandlers, so a
 * single fetch answers them all. cancel may be called from any thread and is checked both before
 * and after the fetch.
 */
package com.dalrilio.viz.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;

//////////////////////////////////////////////////////////////////////////
//
//	Network Operation Class
//
//	defines a runnable Network operation that can be queued
//	allows user to define specific handlers that should receive the response if multiple queued requests match
//
public class NetworkOperation implements Runnable
{
	private static final String TAG = "NetworkOperation";
	private final WebServiceHelper 	mWSHelper;
	private boolean										mCancel;
	private String											mURL;
	private List<Handler>								mHandlerList;		//!< list of target objects (and associated methods) to call passing data back


	//////////////////////////////////////////////////////////////////////////
	//
	//	Network Operation - Constructor
	public NetworkOperation(Uri url, Handler targetHandler)
	{
		// assemble this into a URL
		mURL = (url.getScheme() == null ? "" : url.getScheme() + "://")	+ 
					 (url.getAuthority() == null ? "" : url.getAuthority())	+
					 url.getPath() + (url.getEncodedQuery() == null ? "" : "?" + url.getEncodedQuery());
		
		// The pieces are joined as scheme, "://", authority, path, then "?" and the still-encoded
		// query. A null scheme, authority or query leaves out both its part and its separator.
		// Trimming matters because this string is what equals compares.
		mURL = mURL.trim();
		
		mHandlerList = new ArrayList<Handler>();
		// Every constructor starts the list with exactly one entry, which may be null; null
		// entries are skipped when results are sent.
		mHandlerList.add(targetHandler);
		
		// Without credentials the helper adds no Authorization header.
		mWSHelper = new WebServiceHelper(mURL);
		mCancel	= false;
	}	// Network Operation - Constructor
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Network Operation - Constructor
	public NetworkOperation(Uri url, String user, String password, Handler targetHandler)
	{
		// assemble this into a URL
		mURL = (url.getScheme() == null ? "" : url.getScheme() + "://")	+ 
					 (url.getAuthority() == null ? "" : url.getAuthority())	+
					 url.getPath() + (url.getEncodedQuery() == null ? "" : "?" + url.getEncodedQuery());
		mURL = mURL.trim();
		
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(targetHandler);
		
		// The helper sends these as HTTP Basic authorization, on the first request and on any
		// redirect, when both are non-null.
		mWSHelper = new WebServiceHelper(mURL, user, password);
		mCancel	= false;
	}	// Network Operation - Constructor
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Network Operation - Constructor
	public NetworkOperation(String url, Handler targetHandler)
	{
		// The string is used as given apart from trimming; the helper rebuilds it through
		// getConditionedURL before each request.
		mURL = url.trim();
		
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(targetHandler);
		
		mWSHelper = new WebServiceHelper(mURL);
		mCancel	= false;
	}	// Network Operation - Constructor
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Network Operation - Constructor
	public NetworkOperation(String url, String user, String password, Handler targetHandler)
	{
		mURL = url.trim();
		
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(targetHandler);
		
		mWSHelper = new WebServiceHelper(mURL, user, password);
		mCancel	= false;
	}	// Network Operation - Constructor
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Get URL
	public String getURL()
	{
		return mURL;
	}	// getURL()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Operator Equals 
	public boolean equals(NetworkOperation that)
	{
		// This overloads rather than overrides Object.equals, and the queue's merge loop picks it
		// because both sides there are typed NetworkOperation. It matches on the URL plus the
		// helper's URL, body, post values and post flag. Handlers, credentials, headers and
		// content type are ignored.
		return mURL.equals(that.mURL) &&
					 mWSHelper.equals(that.mWSHelper);
	}	// Operator Equals 
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Add Handlers - adds the list of supplied handlers to this operation
	public void addHandlers(List<Handler> handlerList)
	{
		// Duplicates are kept, so a handler added twice gets each message twice.
		mHandlerList.addAll(handlerList);
	}	// addHandlers()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Get Handlers - returns the list of handlers attached to this network operation
	public List<Handler> getHandlers()
	{
		// Returns the live list, not a copy; the queue's merge copies these entries into another
		// operation's list.
		return mHandlerList;
	}	// getHandlers()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Use Post - uses HTTP Post on the operation
	public void usePost()
	{
		mWSHelper.usePost();
	}	// usePost()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Set Body - sets the request body (for HTTP Post)
	public void setBody(String body)
	{
		mWSHelper.setRequestBody(body);
	}	// setBody()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Set content type
	public void setContentType(String contentType)
	{
		mWSHelper.setContentType(contentType);
	}	// setContentType()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Add Post Value - adds a post value to HTTP Post
	public void addPostValue(String param, String value)
	{
		mWSHelper.addPostValue(param, value);
	}	
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Add Request Header	-- Adds a request header to the request
	public void addRequestHeader(String param, String value)
	{
		mWSHelper.addRequestHeader(param, value);
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Cancel - cancel the network operation
	public synchronized void cancel()
	{
		// Both accessors are synchronized so that a cancel from another thread is seen by the pool
		// thread running runInternal.
		mCancel = true;
	}	// cancel()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Is Cancelled - returns whether the operation is cancelled or not
	public synchronized boolean isCancelled()
	{
		return mCancel;
	}	// isCancelled()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Run - manages this method within a try/catch
	public void run()
	{
		try
		{
			// Any exception that escapes runInternal, such as one thrown while reporting a
			// failure, is logged here instead of propagating into the executor.
			runInternal();
		}	// try
		catch (Exception ex)
		{
			Log.e(TAG, "Exception executing operation: " + ex.toString());
		}	// catch 
	}	// run()
	
	
	//////////////////////////////////////////////////////////////////////////
	//
	//	Run Internal
	public boolean runInternal()
	{
		Log.d("NetworkQueue", "URL = " + mURL);
		try
  	{
			// Cancelled before the fetch: nothing is sent to the handlers and false is returned.
			if (isCancelled())
			{
				return false;
			}
			
			// With no handlers there is no one to tell, so the fetch is skipped and the result
			// counts as success.
			if (mHandlerList.isEmpty())
			{
				return true;
			}
			
			long		beforeTime	= System.currentTimeMillis();
  		// Blocks this pool thread for the whole request, including any redirects the helper
  		// follows.
  		HttpEntity 	entity = mWSHelper.getResponseEntity();
  		long		afterTime	= System.currentTimeMillis();
  		
			// A cancel that arrives during the fetch drops the response; handlers receive no
			// message at all.
			if (isCancelled())
			{
				Log.d(TAG, "network request URL = " + mURL + " was cancelled");
				return false;
			}
				
			// The time is the difference of the two clock readings; for example, 1200 and 1450 log
			// 250 msec.
			Log.d(LoadView.TAG_TIME, "network request URL = " + mURL + " time " + (afterTime - beforeTime) + " msec");
  		if (null != entity)
  		{			
  			//////////////////////////////////////////////////////////////////////////
  			//
  			//	build a message that can be passed back to the specified handlers
  			//
  			//	distribute the results to all registered handlers
  			//
				
				boolean sharable = mHandlerList.size() > 1; 									// make the request sharable if more than one handler is involved in the result
				// One WebRequest is shared by all handlers. It carries the helper's URL, which
				// after a redirect is the final location rather than mURL.
				WebRequest webRequest = new WebRequest(mWSHelper.getURL(), entity, this, sharable);
				
				//////////////////////////////////////////////////////////////////////////
				//
				//	distribute this to all of the members of the handler list
				//
				Iterator<Handler> iter = mHandlerList.iterator();
				while (iter.hasNext())
				{
					Handler handler = iter.next();
					if (null != handler)
					{	
						// Each handler gets its own pooled Message, but all of them carry the same
						// obj, with what set to SUCCESS.
						Message  msg 	 = Message.obtain();
						msg.setTarget(handler);
						msg.obj	   		   = webRequest;   				// set what gets returned
						msg.what    	   = WebService.SUCCESS;
						msg.sendToTarget();
					}
				}
				
				return true;
  		}	// if (null != entity)
  		else
  		{
  			Log.e(TAG, "http entity was null");
  			// Throwing here routes a missing body through the same catch as a network error, so
  			// handlers get EXCEPTION rather than silence.
  			throw new Exception("no response body");	// the catch below tells the handlers
  		}
  	}	// try
		catch (Exception ex)
		{
			Utility.LogException(TAG,  ex);
			Log.e(TAG, "network exception " + ex.toString() + " on URL " + mURL);
			
			//////////////////////////////////////////////////////////////////////////
			//
			//	Inform all handlers with the exception associated with the failure
			//
			Iterator<Handler> iter = mHandlerList.iterator(); 
			while(iter.hasNext())
			{
				Handler handler = iter.next();
				if (null != handler)
				{
					// Each handler receives the exception itself as obj, with what set to
					// EXCEPTION; the exception is not rethrown.
					Message  msg 	 = Message.obtain();
					msg.setTarget(handler);
			
					msg.what    	   = WebService.EXCEPTION;
					msg.obj	   		   = ex;				            	// set what gets returned
					msg.sendToTarget();  													// send the message to the target        
				}
			}
		}	// catch 

		// Reached only after the failure path. So false means the operation was cancelled or
		// failed, and true means the results were delivered or there were no handlers.
		return false;
	}	// runInternal()
}	// Class NetworkOperation
