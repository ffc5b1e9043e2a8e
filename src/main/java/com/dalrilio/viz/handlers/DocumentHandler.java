/*
 * Receives the result of a web request on a Handler and loads the returned text as an RFML
 * document into the view. On success it reads the response entity into a string. It then either
 * caches the text and restarts the map activity, or parses the text into the view and caches it.
 * Any failure is logged and shown as a short toast, and messages other than a success are ignored.
 */
package com.dalrilio.viz.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

import java.io.InputStream;

import org.apache.http.HttpEntity;

public class DocumentHandler extends Handler {
  public final String TAG = "DocumentHandler";
  
  protected RFMLView  mRFMLView;
  protected Activity  mActivity;
  protected LoadView  mLoadView;
  
  public DocumentHandler (Activity activity, LoadView loadView, Looper looper, RFMLView rfmlView) {
    super(looper);
    
    mRFMLView  = rfmlView;
    mActivity = activity;
    mLoadView = loadView;
  }
  
  /**
   * Without a Looper argument, the Handler binds to the Looper of the thread that constructs it.
   */
  public DocumentHandler (Activity activity, LoadView loadView, RFMLView rfmlView) {
    mRFMLView  = rfmlView;
    mActivity = activity;
    mLoadView = loadView;
  }
  
  @Override
  public void
  handleMessage (final Message msg) {
    // 0: the web request succeeded
    if (msg.what == WebService.SUCCESS) {
      WebRequest webRequest = (WebRequest)msg.obj;
      HttpEntity httpEntity = webRequest.getHttpEntity();
      InputStream is = null;
      try {
        mLoadView.oldScreenStuff(mActivity);
        
        is = httpEntity.getContent();
        String xmlData = FileUtility.readToString(is);
        
        if (LoadView.shouldRestartMapActivity(mActivity, xmlData)) {          
          Config.getTextCache().addText(webRequest.getURL(), xmlData);
          LoadView.startMapActivity(mActivity);
        } else {
          // Because parsing comes before caching, text that fails to parse throws first and is
          // never stored under the URL.
          mLoadView.parseRFMLFromString(mActivity, xmlData, mRFMLView);
          Config.getTextCache().addText(webRequest.getURL(), xmlData);
        }
      } catch (Exception ex) {
        Utility.LogException(TAG, ex);
        Toast toast = 
          Toast.makeText(mActivity, mActivity.getString(R.string.parse_failed) + " " + ex.getMessage(), Toast.LENGTH_SHORT);
        toast.show();
      } finally {
        // Errors while closing are swallowed, so closing never throws out of handleMessage.
        if (is != null) {
          try {
            is.close();
          } catch (Exception ex) {
          }
        }
      }
    }
  }
}
