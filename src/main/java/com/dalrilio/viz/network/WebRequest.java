/*
 * Packages a network response for the handlers of one operation. A response going to several
 * handlers must be buffered, since an entity's content stream can generally be read only once and
 * later handlers would find it used up. Buffering reads the whole body into memory on the
 * constructing thread and throws IOException if that read fails.
 */
package com.dalrilio.viz.network;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;

//////////////////////////////////////////////////////////////////////////
//
//	Web Request Class
//
//	the result of a network operation, passed as the message object to every handler
//	of the operation: the final URL (after redirects) and the response entity
//
public class WebRequest
{
	private String											mURL;
	private HttpEntity									mHttpEntity;


	//////////////////////////////////////////////////////////////////////////
	//
	//	Web Request - Constructor
	//
	//	a sharable request goes to more than one handler, so its entity is read into memory
	//	here (on the network thread) and every handler can read the content again
	public WebRequest(String url, HttpEntity entity, NetworkOperation op, boolean sharable) throws IOException
	{
		mURL = url;
		// BufferedHttpEntity copies the body only when the entity is not repeatable or its length
		// is unknown; otherwise it reads through to the entity it wraps.
		mHttpEntity = sharable ? new BufferedHttpEntity(entity) : entity;
	}	// Web Request - Constructor


	//////////////////////////////////////////////////////////////////////////
	//
	//	Get URL - the URL the response came from, after any redirects
	public String getURL()
	{
		return mURL;
	}	// getURL()


	//////////////////////////////////////////////////////////////////////////
	//
	//	Get Http Entity - the response entity (buffered when the request is sharable)
	public HttpEntity getHttpEntity()
	{
		return mHttpEntity;
	}	// getHttpEntity()


	//////////////////////////////////////////////////////////////////////////
	//
	//	Get Input Stream - the response body; a fresh stream on each call when the request
	//	is sharable, otherwise the entity's one content stream
	public InputStream getInputStream() throws IOException
	{
		return mHttpEntity.getContent();
	}	// getInputStream()
}	// Class WebRequest
