/*
 * Keeps one lazily created AndroidHttpClient for the process. Both methods lock on the class, so
 * creating and closing never overlap. A caller still holding the client after shutdown holds a
 * closed one.
 */
package com.dalrilio.viz.network;

import android.net.http.AndroidHttpClient;

///////////////////////////////////////////////////////////////////////////////////
//
//	Http Client Factory
//
//	keeps the one http client that all the threads of the network pool share
//
public class HttpClientFactory
{
	/**
	 * User-Agent string given to AndroidHttpClient.newInstance, so every request through the
	 * shared client carries it.
	 */
	static private String							USER_AGENT_ANDROID	    = "ANDROID";

	static private AndroidHttpClient	sHttpClient	= null;


	//////////////////////////////////////////////////////////////
	//
	//	getThreadSafeClient -- creates the shared client on first use and returns the same
	//												 one on every later call, until shutdown
	public static synchronized AndroidHttpClient getThreadSafeClient()
	{
		if (null == sHttpClient)
		{
			sHttpClient = AndroidHttpClient.newInstance(USER_AGENT_ANDROID);
		}

		return sHttpClient;
	}	// getThreadSafeClient()


	//////////////////////////////////////////////////////////////
	//
	//	shutdown -- closes the shared client and forgets it; the next getThreadSafeClient
	//							creates a new one
	public static synchronized void shutdown()
	{
		if (null != sHttpClient)
		{
			sHttpClient.close();
			sHttpClient = null;
		}
	}	// shutdown()
}	// Class HttpClientFactory
