/*
 * Runs a single looper thread that executes other handlers' handleMessage calls one after another.
 * A message whose obj is a HandlerAndMessage is sent to the handler from getHandler, and
 * ProcessingHandler unwraps it and calls the paired handler in place. start() must run before
 * getHandler can return a handler.
 */
package com.dalrilio.viz;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Looper thread on which the handlers wrapped by BackgroundHandler process their messages, one at a
 * time and in the order they were sent. LoadView starts one for the whole application.
 */
public class BackgroundProcessingThread extends HandlerThread {
	protected static String TAG = "BackgroundProcessingThread";

	/**
	 * Built lazily under the instance lock, so concurrent callers of getHandler share one
	 * ProcessingHandler.
	 */
	protected Handler mHandler = null;

	public BackgroundProcessingThread() {
		super(TAG);
	}

	/**
	 * Returns the Handler bound to this thread's Looper; every call returns the same one. It may be
	 * called right after start(): getLooper() waits until the Looper exists. Returns null if the
	 * thread was never started or has already quit.
	 */
	public synchronized Handler getHandler() {
		if (mHandler == null) {
			Looper looper = getLooper();
			if (looper != null)
				mHandler = new ProcessingHandler(looper);
		}
		return mHandler;
	}

	/**
	 * Expects msg.obj to be a HandlerAndMessage, and calls the handler's handleMessage directly on
	 * this thread; sending the message to the handler would deliver it on the handler's own Looper
	 * instead.
	 */
	protected static class ProcessingHandler extends Handler {
		public ProcessingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// obj must be a HandlerAndMessage; anything else throws ClassCastException on this
			// thread.
			HandlerAndMessage hm = (HandlerAndMessage) msg.obj;
			hm.handler.handleMessage(hm.message);
		}
	}
}
