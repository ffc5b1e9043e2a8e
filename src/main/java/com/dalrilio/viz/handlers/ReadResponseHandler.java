/*
 * Logs the outcome of a web request. On success the whole response body is read and written to the
 * debug log. On an exception message, the exception carried in msg.obj is logged.
 */
package com.dalrilio.viz.handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

public class ReadResponseHandler extends Handler {
  protected final String TAG = "ReadResponseHandler";
  
  public ReadResponseHandler () {
  }
  
  @Override
  public void
  handleMessage (Message msg) {
    // 0: the web request succeeded, 1: it failed
    if (msg.what == WebService.SUCCESS) {
      WebRequest webRequest = (WebRequest)msg.obj;
      try {
        // Read errors are logged here instead of propagating out of handleMessage.
        String responseText = FileUtility.readToString(webRequest.getInputStream());
        Log.d(TAG, responseText);
      } catch (Exception ex) {
        Utility.LogException(TAG, ex);
      }
    } else if (msg.what == WebService.EXCEPTION) {
      Exception ex = (Exception)msg.obj;
      Utility.LogException(TAG, ex);
    }
  }
}
