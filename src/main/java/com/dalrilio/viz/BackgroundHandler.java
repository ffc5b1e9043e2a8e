/*
 * Hands each message meant for a target handler to LoadView.runHandler, which with
 * HandlerAndMessage and BackgroundProcessingThread moves the target's work off this handler's
 * Looper.
 */
package com.dalrilio.viz;

import android.os.Handler;
import android.os.Message;

/**
 * Handler given to network requests in place of the target handler. Each message it receives is
 * passed on with LoadView.runHandler, so the target's handleMessage runs on the background
 * processing thread rather than on the thread that created this handler. Targets that change views
 * must therefore do so through runOnUiThread.
 */
public class BackgroundHandler extends Handler {

	/**
	 * The handler that ends up receiving every message; it is set once by the constructor and not
	 * checked for null.
	 */
	protected Handler mTarget;

	/**
	 * Binds to the calling thread's Looper, like any Handler, so it must be built on a Looper
	 * thread.
	 */
	public BackgroundHandler(Handler target) {
		mTarget = target;
	}

	@Override
	public void handleMessage(Message msg) {
		// runHandler copies the message, so msg may be recycled once this returns
		LoadView.runHandler(mTarget, msg);
	}
}
