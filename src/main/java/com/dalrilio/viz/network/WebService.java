/*
 * Static front end for queuing HTTP requests. The makeRequest overloads build a NetworkOperation,
 * switch it to POST when asked, and enqueue it on one process-wide NetworkQueue. That queue owns a
 * dispatcher thread, which moves operations onto a fixed pool of MAX_THREADS workers and sleeps on
 * a monitor when idle; enqueue wakes it and merges a request into an equal one still waiting. The
 * queue is created lazily by constructing a WebService, which every static entry point does first.
 * stop tears the queue down together with the shared HTTP client, so the next request starts
 * afresh. Results arrive as Handler messages whose what is SUCCESS or EXCEPTION.
 */
package com.dalrilio.viz.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.handlers.ReadResponseHandler;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebService 
{
	protected static final String TAG = "WebService";
	/**
	 * Shared by every instance and static method; it is null until the first WebService is
	 * constructed and again after stop.
	 */
	private   static NetworkQueue s_networkQueue					= null;
	/**
	 * These are the Message.what values sent by NetworkOperation: SUCCESS carries a WebRequest in
	 * obj, and EXCEPTION carries the exception.
	 */
	public    static final int				      SUCCESS					= 0;
	public		static final int							EXCEPTION 			= 1;
	public		static final int							FATAL						= 2;
	
	/**
	 * Size of the fixed pool each ProcessingThread creates, so at most this many requests are in
	 * flight at once.
	 */
	public		static final int							MAX_THREADS = 5;
	static public String DALRILIO_API_AUTHORITY = "api.dalrilio.com";
	static public String DALRILIO_LOG_AUTHORITY = "log.dalrilio.com";
	static public String GET_CONFIG_XML_PATH 			= "v2/Application/GetConfigXML.api";
	static public String GET_LOG_XML_PATH 				= "v2/Application/LogActions.api";
	static public String HTTP  = "http";
	static public String HTTPS = "https";
	static public String APPLICATION_CODE = "applicationcode";
		
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	WebService - default constructor
	//
	public WebService()
	{
		// Only the first construction, or the first after stop, creates the queue and starts its
		// thread; later constructions reuse it.
		if (null == s_networkQueue)
		{
			s_networkQueue = new NetworkQueue();
		}
	}	// WebService()
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	Restart 
	//
	public void restart()
	{
		// Relies on the queue existing, which holds because constructing this object creates it.
		s_networkQueue.restart();
	}	// restart()
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	makeRequest - make a get request for a URL -- queue request
	static public void makeRequest(String url, Handler handler)
	{
		makeRequest(url, false, handler);
	}	// makeRequest()
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	makeRequest - make a get/post request for a URL -- queue request
	//
	static public void makeRequest(String url, boolean usePost, Handler handler)
	{
		// No credentials, body or content type are given. With usePost true the body is null, so
		// the helper sends an empty url-encoded form.
		makeRequest(url, null, null, usePost, null, null, handler);
	}	// makeRequest()
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// makeRequest make a get/post request for a URL -- queue request
	//
	static public void makeRequest(String url, String user, String password, boolean usePost, String postValue, String contentType, Handler handler)
	{
		// Constructed only for its side effect of creating the shared queue before enqueue uses
		// it.
		@SuppressWarnings("unused")
		WebService webService = new WebService(); // make the queue
		Log.d(TAG, "makeRequest URL = " + url);
		
		// POST settings are applied before enqueueing because enqueue compares the body and post
		// values against waiting operations.
		NetworkOperation networkOp = new NetworkOperation(url, user, password, handler);
		if (usePost)
		{
			networkOp.usePost();
			networkOp.setBody(postValue);
			networkOp.setContentType(contentType);
		}
		
		// If an equal operation is still waiting, this one is dropped and its handler joins that
		// operation instead.
		s_networkQueue.enqueue(networkOp);
	}	// makeRequest()
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	makeRequest - make a get request for a URL -- queue request
	//
	static public void makeRequest(Uri url, Handler handler)
	{
		makeRequest(url, false, handler);
	}	// makeRequest()
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	makeRequest - make a get/post request for a URL -- queue request
	//
	static public void makeRequest(Uri url, boolean usePost, Handler handler)
	{
		makeRequest(url, null, null, usePost, null, null, handler);
	}	// makeRequest()
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	makeRequest - make a get/post request for a URL -- queue request
	//
	static public void makeRequest(Uri url, String user, String password, boolean usePost, String postValue, String contentType, Handler handler)
	{
		@SuppressWarnings("unused")
		WebService webService = new WebService(); // make the queue
		Log.d(TAG, "makeRequest URL = " + url.toString());
		
		// The Uri overload of NetworkOperation assembles the URL string from the Uri's scheme,
		// authority, path and encoded query.
		NetworkOperation networkOp = new NetworkOperation(url, user, password, handler);
		if (usePost)
		{
			networkOp.usePost();
			networkOp.setBody(postValue);
			networkOp.setContentType(contentType);
		}
		
		s_networkQueue.enqueue(networkOp);
	}	// makeRequest()
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	makeRequest - make a request for a URL -- queue request
	//
	static public void makeRequest(NetworkOperation networkOp)
	{
		@SuppressWarnings("unused")
		WebService webService = new WebService(); // make the queue
		// The operation is queued as the caller built it, with whatever POST settings and headers
		// it already has.
		s_networkQueue.enqueue(networkOp);
	}	// makeRequest()
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	getConfigXML	--	REST call to get DalriLio XML Config File
	//
	public static void getConfigXML(String appCode, String username, String password, Handler handler)
	{
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(HTTPS);
		builder.authority(DALRILIO_API_AUTHORITY);
		builder.path	 (GET_CONFIG_XML_PATH);
		// Uri.Builder encodes the trimmed application code as the value of the applicationcode
		// query parameter.
		builder.appendQueryParameter(APPLICATION_CODE, appCode.trim()); //Encode the query param
		// A GET with the caller's credentials; the response is delivered to the given handler.
		makeRequest(builder.build(), username, password, false, null, null, handler);
	}	// getConfigXML()
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	logXML - sends the log via post to the dalrilio site.  the parameters are the app code, username and password
	//						and the xml format of what goes into the post statement.
	//
	public static void logXML(String appCode, String username, String password, String xmlString)
	{
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(HTTPS);
		builder.authority(DALRILIO_LOG_AUTHORITY);
		builder.path	 (GET_LOG_XML_PATH);
		builder.appendQueryParameter(APPLICATION_CODE, appCode.trim());
		
		// A POST whose body is the XML string, sent as text/xml; the response goes to a new
		// ReadResponseHandler.
		makeRequest(builder.build(), username, password, true, xmlString, "text/xml", new ReadResponseHandler());
	}	// logXML()
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	queueSize -- return number of items currently in the network queue
	//
	//	note that this will return 0 if the program has not started any network
	//	requests
	//
	public static int queueSize()
	{
		int size = 0;
		if (null != s_networkQueue)
		{
			// Counts only operations not yet handed to the pool, because the dispatcher removes
			// each one right after executing it.
			synchronized(s_networkQueue)
			{
				size = s_networkQueue.size();	
			}	// synchronized()
		}	// if (null != s_networkQueue)
			
		return size;
	}	// int queueSize()
		
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	stop - stops the queue and makes it right for the app to shutdown this activity	
	//				 call this method on destroy / class finalize to force the queue to shutdown
	public static void stop()
	{
		// Operations still waiting in the queue are cancelled first. Ones already handed to the
		// pool keep running, and their results can still arrive.
		clearOutstandingRequests();
		
		if (null != s_networkQueue)
		{
			synchronized(s_networkQueue)
			{
				s_networkQueue.stopQueue();
				// Dropping the reference means the next makeRequest builds a new queue and a new
				// dispatcher thread.
				s_networkQueue = null;
			}	// synchronized()
		}	// if (null != s_networkQueue)
		
		// Releases the shared HTTP client so the next request obtains a new one.
		WebServiceHelper.shutdown();
	}	// stop
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	Clear Outstanding Requests
	//
	public static void clearOutstandingRequests()
	{
		if (null != s_networkQueue)
		{
			// Only marks the waiting operations as cancelled. They stay queued and are still
			// dispatched, then return at their first cancel check without messaging anyone.
			s_networkQueue.reset();
		}
	}	// clearOutstandingRequests()
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	queueNetworkRequest - queues a get request for the given URI
	//
	public void queueNetworkRequest(Uri uri, Handler handler)
	{
		// An instance method that relies on the queue made by this object's constructor; the
		// request carries no credentials.
		NetworkOperation networkOp = new NetworkOperation(uri, handler);
		s_networkQueue.enqueue(networkOp);
	} // queueNetworkRequest(Uri uri, Handler handler)
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	NetworkQueue - queue from which network operations are processed
	private class NetworkQueue
	{
		private final String					TAG = "NetworkQueue";
		/**
		 * The Runnable run by m_processingThread; it owns the worker pool, so restart replaces
		 * both.
		 */
		protected NetworkQueue.ProcessingThread mProcessingRunnable;				    // thread object that processes the network queue
		protected Thread									m_processingThread;
		
		protected ConcurrentLinkedQueue<NetworkOperation> m_queue;
		/**
		 * Set by stopQueue; the dispatcher checks it between operations and while idle.
		 */
		protected AtomicBoolean						m_stopThread;
		/**
		 * Becomes true the first time the dispatcher goes idle; resumeThread notifies only when it
		 * is set.
		 */
		protected AtomicBoolean						m_locked;
		/**
		 * The monitor the dispatcher waits on and resumeThread notifies.
		 */
		protected Object									m_monitor;
		
		public NetworkQueue()
		{
			m_queue 						 = new ConcurrentLinkedQueue<NetworkOperation>();
			m_stopThread					 = new AtomicBoolean(false);
			m_locked         				 = new AtomicBoolean(false);
			m_monitor					     = new Object();
			mProcessingRunnable 		 = new NetworkQueue.ProcessingThread();
	  	m_processingThread     = new Thread(mProcessingRunnable);
	  	m_processingThread.start();
	  	
	  	// give the processing thread up to a second to reach its waiting state
	  	int waitTime    = 0;
	  	int waitTimeout = 1000;
			// The dispatcher's only timed wait is on m_monitor, so TIMED_WAITING means it has
			// found the queue empty. Polling in 50 ms steps gives up after 1000 ms, which is at
			// most 20 sleeps.
			while (Thread.State.TIMED_WAITING != m_processingThread.getState() && 
						 waitTime < waitTimeout)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (Exception ex)
				{	}
				waitTime += 50;
			}
		}	// NetworkQueue()
		
		public int size()
		{
			return m_queue.size();
		}	// size
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		//
		//	Enqueue - primary method used to queue network operations
		//
		public final void enqueue(NetworkOperation operation)
		{
			// A linear scan of waiting operations. The iterator is weakly consistent, so the
			// dispatcher polling at the same time does not make it throw.
			Iterator<NetworkOperation> iter = m_queue.iterator();
			while (iter.hasNext())
			{
				NetworkOperation candOperation = iter.next();
				
				// is there already a request to handle this
				if (candOperation.equals(operation))
				{
					// The new operation is discarded once its handlers are copied into the waiting
					// one, so its own headers and credentials are never used.
					candOperation.addHandlers(operation.getHandlers());	// then add the handlers that need data from this request to the candidate operation
					return;
				}	// if
			}	// while
			
			m_queue.add(operation);
			// Wakes the dispatcher if it is idle; otherwise the dispatcher sees the new item on
			// its next check or within a second.
			this.resumeThread();
		}	// enqueue()
		
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		//
		//	stopQueue - shuts down the network queue for good
		//
		public final void stopQueue()
    {
			// The flag is set first, then waiting operations are cancelled and the dispatcher is
			// woken, so it notices the flag without waiting out its one-second timeout.
			m_stopThread.set(true);
    	reset();
    	this.resumeThread();
    }	// stopQueue()
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		//
		//	resumeThread - resumes the network queue thread to process further URL requests
		//
		
    private final void resumeThread()
    {
    	// Notifies only when the dispatcher is in its timed wait. If this check misses a
    	// dispatcher that is about to wait, that wait still ends within one second.
    	if (Thread.State.TIMED_WAITING == m_processingThread.getState() &&
    			m_locked.get())
			{
    		synchronized(m_monitor)
    		{
    			m_monitor.notify();
    		}	// synchronized()
			}	// if (Thread.State.TIMED_WAITING == m_processingThread.getState())
		}	// resumeThread()
	
		//////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	reset - cancels all queued operations
    //
		public final void reset()
    {						
			// Walks the live queue without removing anything; cancel only sets each operation's
			// flag.
			Iterator<NetworkOperation> iter = m_queue.iterator();
      while(iter.hasNext()) 
      {
      	NetworkOperation item = iter.next();
      	item.cancel();
      }		// while
    }	// reset()
		
		//////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	restart - restarts the network queue thread; while it still runs, it stays the one worker
    public final void restart()
		{
			// A live dispatcher is left alone, so two dispatchers never consume the same queue
			// through this method.
			if (m_processingThread.isAlive())
			{
				return;
			}
			// A fresh ProcessingThread also brings a fresh pool, since the previous pool was shut
			// down when its thread ended.
			mProcessingRunnable = new NetworkQueue.ProcessingThread();
			m_processingThread  = new Thread(mProcessingRunnable);
			m_processingThread.start();
		}	// restart()
    
		//////////////////////////////////////////////////////////////////////////////////////////////
    //
    // finalize - class method destructor - just calls stop queue
    public void finalize()
    {
    	// Runs only if the garbage collector finalizes this object; stopQueue then lets the
    	// dispatcher end.
    	stopQueue();
    }	// finalize

		///////////////////////////////////////////////////////////////////////////////////
		//
		//	ProcessingThread - allows for a queue of operations to be dynamically added to.
		//										The pool runs 5 queued operations in parallel -- so these could be longer running operations for that
		//										matter such as post requests, etc.
		//	
		class ProcessingThread implements Runnable
	  {
			    /**
			     * A fixed pool of MAX_THREADS workers that run NetworkOperation.run.
			     */
			    ExecutorService pool;
			
			    public ProcessingThread()
			    {
			    	pool = Executors.newFixedThreadPool(MAX_THREADS);
			    }
			
			    public void cancel()
			    {
			    	// shutdownNow interrupts running workers and discards operations still waiting
			    	// inside the pool.
			    	pool.shutdownNow();
			    }
			
			    public void run()
			    {
			    	while (!m_stopThread.get())
			    	{
			    		while (!m_queue.isEmpty())
			    		{
			    			// Peeking, executing and only then polling keeps the operation visible
			    			// to enqueue's merge scan until it has been handed to the pool.
			    			final NetworkOperation currentOperation = m_queue.peek();
			    			pool.execute(currentOperation);

			    			m_queue.poll();
			    		
			    			// A stop seen between operations drops the rest of the queue, while
			    			// shutdown lets operations already in the pool finish.
			    			if (m_stopThread.get())
			    			{
			    				m_queue.clear();   // clear the queue
			    				pool.shutdown();   // its threads end once their operations have
			    				return;
			    			}
			    		}

			    		try
			    		{
			    			// lock the thread
			    			m_locked.set(true);
			    			
			    			// Waits in one-second slices so that a missed notify or a stop is
			    			// noticed within a second even without a wake-up.
			    			synchronized(m_monitor)
			    			{
			    				// while the queue is empty, wait for 1 second between checks
			    				while (m_queue.isEmpty() &&
			    							 !m_stopThread.get())
			    				{
			    					m_monitor.wait(1000);
			    				}			    				
			    			}	// synchronized()
			    		}
			    		catch (InterruptedException ex)
			    		{
			    		}
			    	}
			    	// Reached when the stop flag ends the outer loop: no new operations are
			    	// accepted, and running ones complete.
			    	pool.shutdown();
			    }
		}
	}		// NetworkQueue
	
	// dummy handler to do nothing
	public class DoNothingHandler extends Handler
	{
		/**
		 * Consumes and ignores every message, for callers that must pass a Handler but want no
		 * result. As an inner class, it needs a WebService instance to be built.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			// intentionally do nothing
		}
	}
}	// Class WebService
