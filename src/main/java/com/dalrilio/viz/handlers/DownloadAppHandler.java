/*
 * Handles the answer to an app lookup, where the matched node's text is itself an XML document
 * describing an app. When that document names an app URL, the view is pointed at that URL and the
 * app code and key are recorded. The RFML is then loaded from the text cache or, when it is not
 * cached, through a web request answered by DocumentHandler. When no URL is given, the text itself
 * is cached under the view's current path and parsed as the RFML document. Errors are logged, and
 * handleError shows a network failure toast.
 */
package com.dalrilio.viz.handlers;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.interfaces.XPathNodeHandler;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DownloadAppHandler implements XPathNodeHandler {
  public final static String APP_RESULT_XPATH_REF = "/api_result/value/result";  
  /**
   * XPath expressions evaluated against the embedded app document, selecting the id, appkey and
   * appurl attributes of its rfapp element.
   */
  public final static String APP_ID_XPATH_REF     = "/rfapp/@id";
  public final static String APP_APPKEY_XPATH_REF = "/rfapp/@appkey";
  public final static String APP_URL_XPATH_REF    = "/rfapp/@appurl";
  
  public final String TAG = "DownloadAppHandler";
  
  protected int       mViewIndex;
  protected LoadView  mLoadView;
  protected RFMLView  mRFMLView;
  protected Activity  mActivity;
  
  public
  DownloadAppHandler (Activity activity, LoadView loadView, RFMLView rfmlView) {
    mActivity  = activity;
    mLoadView = loadView;
    mRFMLView = rfmlView;
  }

  @Override
  public void
  handleMessage (org.w3c.dom.Node node, WebRequest webRequest) {
    XPath xPath = XPathFactory.newInstance().newXPath();
    // The node's text content, not its child elements, carries the app document as a string that
    // is parsed again below.
    String appXML = node.getTextContent();
    
    try {
      StringReader sr = new StringReader(appXML);
      InputSource src = new InputSource(sr);
      src.setEncoding("UTF-8");
      DocumentBuilder docBuilder = Config.newDocumentBuilder();
      Document doc = docBuilder.parse(src);
      String appURL = null;
      Node attrNode = (Node)xPath.evaluate(APP_URL_XPATH_REF, doc, XPathConstants.NODE);
      if (attrNode != null) {
        appURL = attrNode.getNodeValue();
      }
      
      if (appURL != null && !appURL.equals("")) {
        mRFMLView.mRFMLPath = appURL;
        mRFMLView.mRFMLRoot = StringUtil.getRootPath(appURL);
        
        attrNode = (Node)xPath.evaluate(APP_ID_XPATH_REF, doc, XPathConstants.NODE);
        LoadView.setAppCode(attrNode.getNodeValue());
        
        attrNode = (Node)xPath.evaluate(APP_APPKEY_XPATH_REF, doc, XPathConstants.NODE);
        LoadView.setAppKey(attrNode.getNodeValue());
        
        if (appURL != null && appURL.length() == 0) {
          Log.e(TAG, "failed to parse appcode request from " + appXML);
        } else {
          // A cached copy under the app URL skips the network, but it still goes through the
          // map-activity check, as the text later received by DocumentHandler does.
          String cacheReadData =  Config.getTextCache().getXmlText(appURL);
          if (cacheReadData != null) {
            if (LoadView.shouldRestartMapActivity(mActivity, cacheReadData)) {
              LoadView.startMapActivity(mActivity);
            } else {
              mLoadView.parseRFMLFromString(mActivity, cacheReadData, mRFMLView);
            }
          } else {
            // The response goes to a DocumentHandler bound to the Looper of the current thread,
            // and that handler parses and caches the text.
            WebService.makeRequest(appURL,
                                   LoadView.getUsername(),
                                   LoadView.getPassword(),
                                   false,
                                   null,
                                   null,
                                   new DocumentHandler(mActivity, mLoadView, mRFMLView));
          }
        }
      } else {
        // Without an app URL, the received text is treated as the RFML itself and cached under the
        // path the view already has.
        Config.getTextCache().addText(mRFMLView.mRFMLPath, appXML);
        mLoadView.parseRFMLFromString(mActivity, appXML, mRFMLView);
      }
    } catch (Exception ex) {
      Utility.LogException(TAG, ex);
    }
  }
  
  /**
   * {@inheritDoc}
   * @see com.dalrilio.viz.interfaces.XPathNodeHandler#handleError(org.w3c.dom.Document, com.dalrilio.viz.network.WebRequest)
   */
  @Override
  public void 
  handleError (Document doc, WebRequest webRequest) {
    // The URL is appended directly after the text of the string resource.
    String errorMessage = mActivity.getString(R.string.network_request_failed) + webRequest.getURL();
    Toast toast = Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT);
    toast.show();
  }
}
