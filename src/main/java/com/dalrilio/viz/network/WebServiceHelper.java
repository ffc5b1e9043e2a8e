/*
 * Performs one HTTP GET or POST through a shared AndroidHttpClient and returns the response
 * entity, following 301 and 302 redirects itself. NetworkOperation configures an instance through
 * its setters and then calls getResponseEntity on a pool thread. Before each attempt,
 * getConditionedURL rebuilds the URL, and the headers, Basic credentials and body are attached.
 * equals decides which queued requests are merged. The client and context are static and shared by
 * all instances until shutdown clears them, and the byte and string readers drain the entity
 * stream into memory.
 */
package com.dalrilio.viz.network;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

///////////////////////////////////////////////////////////////////////////////////
//
//	Web Service Helper
//

public class WebServiceHelper
{
	private static final String 		TAG = "WebServiceHelper";	
	public static final String  		HTTP_LOCATION = "Location";
	public static final String  		HTTP_MOVED    = "HTTP/1.1 301 Moved";
	public static final int						HTTP_MOVED_CODE							= 301;
	public static final int						HTTP_TEMPORARY_REDIRECT_CODE	= 302;
	public static final int						HTTP_MAX_REDIRECTS					= 20;
	
	/**
	 * Sent as the user-agent header on every request.
	 */
	static private String							USER_AGENT_ANDROID	    = "ANDROID";
	
	private String									mUrl;
	private String									mUsername;
	private String									mPassword;
	
	private List<NameValuePair>			mPostValues;
	private List<Header>						mRequestHeaders;
	private String									mRequestBody;
	private String									mContentType;
	private boolean									mUsePost;	// use "post" techniques vs. get
	/**
	 * Counts the redirects this instance has followed. It is not reset, so the limit applies
	 * across all calls on the instance.
	 */
	private int											mRedirects;	// redirects followed so far
	
	/**
	 * Shared by all instances and threads; created from HttpClientFactory on the first request
	 * after startup or after shutdown.
	 */
	static AndroidHttpClient httpClient   	 = null;
	
	// maintain http context
	static HttpContext httpContext = null;


	public WebServiceHelper(String url)
	{
		// mUsePost defaults to false, so a new helper performs a GET until usePost is called.
		mUsername     = null;
		mPassword     = null;
		
		mPostValues   = null;
		mRequestHeaders = null;
		mRequestBody  = null;
		mContentType  = null;
		mUrl = url;
	}	// WebService()
	
	
	/**
	 * The credentials are used only when both are non-null; then every request adds a Basic
	 * Authorization header.
	 */
	public WebServiceHelper(String url, String username, String password)
	{
		mUrl 						= url;
		mUsername				= username;
		mPassword				= password;
		
		mPostValues     = null;
		mRequestBody		= null;
		mContentType		= null;
	}	// WebService()
	
	//////////////////////////////////////////////////////////////
	//
	//	shutdown
	public static void shutdown()
	{
		HttpClientFactory.shutdown();
		
		// Clearing the static references makes the next getResponseEntity fetch a new client from
		// the factory.
		httpClient 		= null;
		httpContext		= null;
	}	// shutdown()
	
	
	//////////////////////////////////////////////////////////////
	//
	//	sameNameValuePair -- returns true if these are similar 
	//												names and values should both be non-null
	public boolean sameNameValuePair(NameValuePair first, NameValuePair second)
	{
		// This parses as (names equal && both values non-null) ? values equal : false, so two
		// pairs with null values never match, even when their names do.
		return first.getName().equals(second.getName()) && (null != first.getValue() && null != second.getValue()) ? first.getValue().equals(second.getValue()) : false;
	}	// sameNameValuePair()
	
	
	//////////////////////////////////////////////////////////////
	//
	//	samePostValues -- returns whether these are the same objects in terms of post
	//
	public boolean samePostValues(WebServiceHelper that)
	{
		// Pairs are compared in order while both lists still have items. If either list is null,
		// the pair check is skipped and only the post flag decides.
		if (null != mPostValues &&
				null != that.mPostValues)
		{
			Iterator<NameValuePair> thisNameValues = mPostValues.iterator();
			Iterator<NameValuePair> thatNameValues = that.mPostValues.iterator();
			
			while (thisNameValues.hasNext() &&
						 thatNameValues.hasNext())
			{
				NameValuePair	thisPair = thisNameValues.next();
				NameValuePair thatPair = thatNameValues.next();
				
				if (!sameNameValuePair(thisPair, thatPair))
				{
					return false;
				}	// if
			}	// while
		}	// if (null != mPostValues &&...
		
		// Reached when no pair differed. GET helpers have null post lists, so they match other GET
		// helpers here.
		return (this.mUsePost == that.mUsePost);
	}	// samePostValues()
	
	
	//////////////////////////////////////////////////////////////
	//
	//	Equals
	//
	public boolean equals(WebServiceHelper that)
	{
		// The URL and body are compared exactly, with two null bodies counting as equal; headers,
		// content type and credentials take no part.
		return mUrl.equals(that.mUrl) &&
				   (mRequestBody == null ? that.mRequestBody == null : mRequestBody.equals(that.mRequestBody)) &&
				   this.samePostValues(that);
	}	// Equals()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	usePost -- switches this network object to work via HTTP Post
	//							assumes a post that has no actual data and must add that with setRequestBody or addPostValue
	public void usePost()
	{
		mUsePost		  = true;
		
		// Replaces any post values added earlier with an empty list, so usePost must be called
		// before addPostValue.
		mPostValues 	= new ArrayList<NameValuePair>();
	}	//	usePost()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	setRequestBody
	public void setRequestBody(String body)
	{
		mRequestBody = body;
	}	// setRequestBody()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	getRequestBody
	public String getRequestBody()
	{
		return mRequestBody;
	}	// getRequestBody()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	setContentType
	public void setContentType(String contentType)
	{
		mContentType = contentType;
	}	// setContentType()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	getURL
	public String getURL()
	{
		return mUrl;
	}	// getURL()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	getConditionedURL - gets the conditioned URL -- specifically conditioning that for other language support.
	//						this method will replace spaces with %20
	//
	public String getConditionedURL()
	{
		// Only the scheme, host, port, encoded path and encoded query are carried over; user info
		// and fragment are dropped.
		Uri uri	= Uri.parse(mUrl);
		
		// parse the URL and replace any spaces in the URL Path string and return the URL
		String host = uri.getHost();
		int    port = uri.getPort();
		
		// getEncodedPath keeps existing escapes, so only literal spaces change; for example, /a
		// b/c becomes /a%20b/c.
		String path = uri.getEncodedPath().replace(" ", "%20");	// as written, as the query is
		String url  = uri.getScheme() + "://" + host;
		
		// Port 80 is omitted whatever the scheme, and -1 means no port was given; for example,
		// port 8080 adds :8080.
		if (-1 != port && 80 != port)
		{
			url += ":" + Integer.toString(port);
		}	// if ()
			
		// Guarantees a slash between the host and a path that lacks one; an empty path also gets
		// the slash.
		if (!url.endsWith("/") && !path.startsWith("/"))
		{
			url += "/";
		}
		url += path;
		
		// A missing query is skipped, and so is a query whose text is literally null.
		if (null != uri.getEncodedQuery() &&
				!uri.getEncodedQuery().equals("null"))
		{
			// the query as written: decoding it would turn an encoded '&', '=' or '+' into a separator
			String query = uri.getEncodedQuery().replace(" ", "%20");
			// The query from Uri excludes the leading "?", so this adds it unless the query text
			// itself begins with one.
			if (!query.startsWith("?"))
			{
				url += "?";
			}
			
			url += query;
		}	// if
		
		return url;
	}	// String getConditionedURL()
	

	///////////////////////////////////////////////////////////////
	//
	//	setRequestHeaders - sets the headers to attach to the request when it goes out
	//
	public void setRequestHeaders(List<Header> headerList)
	{
		mRequestHeaders = headerList;
	}	
	
	
	///////////////////////////////////////////////////////////////
	//
	//	addRequestHeader - adds the header to be appended to the network request
	//
	public void addRequestHeader(String param, String value)
	{
		if (null == mRequestHeaders)
		{
			mRequestHeaders = new ArrayList<Header>();
		}	// if
		
		// Headers accumulate in order and duplicates are kept; they are added ahead of the
		// helper's own headers.
		mRequestHeaders.add(new BasicHeader(param, value));
	}	// addRequestHeader()
	
	///////////////////////////////////////////////////////////////
	//
	//	addPostValue - adds a name value pair to a "post" operation
	//
	public void addPostValue(String param, String value)
	{
		if (null == mPostValues)
		{
			mPostValues = new ArrayList<NameValuePair>();
		}	// if
		
		// Values added before usePost are lost, because usePost resets the list.
		mPostValues.add(new BasicNameValuePair(param, value));
	}	// addPostValue()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	getResponseBodyAsString - reads the stream fully as UTF-8 text
	public static String getResponseBodyAsString(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		
		while (true) 
		{
			// Reads up to 1024 bytes per pass until read reports end of stream with -1; a read of
			// 0 bytes just loops again.
			int len = is.read(buffer);
			if (len < 0) 
			{
				break;
			}
			
	    bos.write(buffer, 0, len);
		}
		
		// Closes the caller's stream after draining it; the whole body is held in memory before it
		// is decoded as UTF-8.
		is.close();
		bos.close();
		
		return new String(bos.toByteArray(), "UTF-8");
	}	// getResponseBodyAsString()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	getResponseBodyAsString
	public String getResponseBodyAsString() throws Exception 
	{
		// Decodes the bytes as UTF-8 whatever charset the response declares.
		return new String(this.getResponseBody(), "UTF-8");
	}	// getResponseBodyAsString()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	getResponseBody
	public byte[] getResponseBody() throws Exception 
	{
		// Performs a full request, including any redirects, each time it is called.
		InputStream is = getResponseBodyAsStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		
		while (true) 
		{
			int len = is.read(buffer);
			if (len < 0) 
			{
				break;
			}
			
	    bos.write(buffer, 0, len);
		}
		
		is.close();
		bos.close();
		
		return bos.toByteArray();
	}	// getResponseBody()
	
	
	///////////////////////////////////////////////////////////////
	//
	//	addRequestHeaders - adds the request headers to the Get/Post
	//
  public void addRequestHeaders(HttpRequestBase request)
  {
  	if (null != mRequestHeaders)
  	{
  		Iterator<Header> iter = mRequestHeaders.iterator();
  		while (iter.hasNext())
  		{
  			Header header = iter.next();
  			// Each stored header is added, not set, so it sits alongside any header of the same
  			// name added later.
  			request.addHeader(header);
  		}	// while ()
  	}	// if (null != mRequestHeaders)
  }	// addRequestHeaders()
  
	
	///////////////////////////////////////////////////////////////
	//
	//	getResponseEntity
  //
  // get Response Entity
  //		handles redirects, etc in this call
	public synchronized HttpEntity getResponseEntity() throws Exception
	{
		// The client is created on first use and kept in the static field for all instances.
		if (null == httpClient)
		{
			httpClient = HttpClientFactory.getThreadSafeClient();
		}
		
  	String 			  url 		= getConditionedURL();
  	// Held as the base type so the redirect branch can resolve a relative Location against
  	// whichever request was sent.
  	HttpRequestBase requestPass;			// store request in this shared variable independent of request or post
  	HttpResponse ret;
  	
  	Log.d("MobileRequests", url);
  	if (mUsePost)
  	{
  		HttpPost request = new HttpPost(url);
  		requestPass = request;
  		
  		addRequestHeaders(request);
  		// The url-encoded form is set first; a non-null request body below replaces it, so the
  		// body and the post values are never sent together.
  		request.setEntity(new UrlEncodedFormEntity(mPostValues));

  		request.addHeader("user-agent", USER_AGENT_ANDROID);
    	
  		// add device info
    	request.addHeader("device", android.os.Build.DEVICE);
    	
    	//Add Http Authentication if present
    	if(mUsername != null && mPassword != null) {
    		String authString = mUsername + ":" + mPassword;
    		// NO_WRAP keeps the base64 text of user:password on a single line, as a header value
    		// needs.
    		request.addHeader("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));
    	}        	
    	
    	//Add firmware version if other than default
			if(android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK != "")
				request.addHeader("firmwareVersion", android.os.Build.VERSION.SDK);
        	
        	if(mRequestBody != null)
        		request.setEntity(new StringEntity(mRequestBody));
        	
        	// Content-Type is added only on POST; GET requests carry none from this class.
        	if(mContentType != null)
        		request.addHeader("Content-Type", mContentType);
        	
        	ret = httpClient.execute(request);
  	}
  	else	// if (mUsePost)
  	{
  		HttpGet request = new HttpGet(url);
  		requestPass = request;
  		
  		addRequestHeaders(request);
  		request.addHeader("user-agent", USER_AGENT_ANDROID);
    	
  		// add device info
    	request.addHeader("device", android.os.Build.DEVICE);
    	
    	//Add Http Authentication if present
    	if(mUsername != null && mPassword != null) 
    	{
    		String authString 				= mUsername + ":" + mPassword;
    		String authEncodedString 	= "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
    		request.addHeader("Authorization", authEncodedString);
    	}        	
    	
        String reqString = request.getURI().toString();
        
        Log.d(TAG, "about to execute " + reqString);
        ret = httpClient.execute(request);
        Log.d(TAG, "executed " + reqString + " status = " + String.valueOf(ret.getStatusLine()));
  	}
  	
  	// Only 301 and 302 are followed; any other status, errors included, hands its entity back to
  	// the caller.
  	StatusLine statusLine = ret.getStatusLine();
  	HttpEntity responseEntity;
  	
  	// handle relative path/redirect story
  	if ((statusLine.getStatusCode() == HTTP_MOVED_CODE) ||
  			(statusLine.getStatusCode() == HTTP_TEMPORARY_REDIRECT_CODE))
  	{
  		Header locationHeader = ret.getFirstHeader(HTTP_LOCATION);
  		// The Location header is required here; without one the call ends in an exception, which
  		// NetworkOperation reports to its handlers.
  		String newLocation	  = locationHeader.getValue();
  		if (!Uri.parse(newLocation).isAbsolute())
  		{
  			// A relative location is resolved against the URI that was sent; for example, ../c
  			// after /a/b/x gives /a/c.
  			newLocation = requestPass.getURI().resolve(newLocation).toString();
  		}
  		
  		// closing the redirect's body reads it to its end and releases its pooled connection
  		if (null != ret.getEntity())
  		{
  			// Closing the redirect response's content lets its pooled connection be reused by the
  			// next attempt.
  			ret.getEntity().getContent().close();
  		}
  		
  		// Pre-increment means the 21st redirect exceeds HTTP_MAX_REDIRECTS of 20 and throws, so at
  		// most 20 are followed.
  		if (++mRedirects > HTTP_MAX_REDIRECTS)
  		{
  			throw new IOException("too many redirects, last to " + newLocation);
  		}
  		
  		// Overwriting mUrl makes the recursive call condition and request the new location, and
  		// leaves getURL reporting it afterwards.
  		mUrl = newLocation;
  		// The recursion re-enters this synchronized method on the same thread, which Java monitors
  		// allow. The method, body and headers are reused for the new URL, so a POST is sent again.
  		responseEntity = getResponseEntity();
  	}	// if
  	else
  	{
  		responseEntity = ret.getEntity();
  	}
  	
  	return responseEntity;
	}	// getResponseEntity()
	
	public synchronized  InputStream getResponseBodyAsStream() throws Exception
	{
		HttpEntity httpEntity = getResponseEntity();
		// Returns the entity's content stream, which the caller drains and closes, as
		// getResponseBody does.
		return httpEntity.getContent();
	}	// getResponseBodyAsStream()
}
