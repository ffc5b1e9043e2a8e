/*
 * Parses a successful web response as an XML document, evaluates one XPath expression on it and
 * hands the result to a callback. A handler built with an XPathNodeHandler gets the first matching
 * node, or handleError with the whole document when nothing matches. A handler built with an
 * XPathNodeListHandler gets the node set. Parse and evaluation errors are only logged, and the
 * response stream is closed once it has been opened.
 */
package com.dalrilio.viz.handlers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.interfaces.XPathNodeHandler;
import com.dalrilio.viz.interfaces.XPathNodeListHandler;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.Utility;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathHandler extends Handler {
  protected final String TAG = "XPathHandler";
  
  /**
   * A single XPath object shared by every instance; each message compiles the stored expression on
   * it again.
   */
  protected static XPath   sXPath = XPathFactory.newInstance().newXPath();
  
  /**
   * The expression is compiled per message rather than at construction, so a malformed expression
   * only shows up as a logged exception.
   */
  protected String mXPathReference;
  protected XPathNodeHandler mNodeHandler;
  protected XPathNodeListHandler mNodeListHandler;
  
  public XPathHandler (Looper looper, String xPathReference, XPathNodeHandler nodeHandler) {
    super(looper);
    
    mXPathReference = xPathReference;
    mNodeHandler    = nodeHandler;
  }
  
  /**
   * Constructors without a Looper bind to the Looper of the constructing thread, and each
   * constructor sets only one of the two callbacks.
   */
  public XPathHandler (String xPathReference, XPathNodeHandler nodeHandler) {
    mXPathReference = xPathReference;
    mNodeHandler    = nodeHandler;
  }
  
  public XPathHandler (String xPathReference, XPathNodeListHandler nodeListHandler) {
    mXPathReference = xPathReference;
    mNodeListHandler = nodeListHandler;
  }
  
  @Override
  public void
  handleMessage (Message msg) {
    // 0: the web request succeeded
    if (msg.what == WebService.SUCCESS) {
      WebRequest webRequest = (WebRequest)msg.obj;
      InputStream is = null;
      try {
        is = webRequest.getInputStream();
        InputSource src = new InputSource(is);
        // The explicit encoding makes the parser decode the byte stream as UTF-8.
        src.setEncoding("UTF-8");
        DocumentBuilder docBuilder = Config.newDocumentBuilder();
        Document document = docBuilder.parse(src);
        
        // The single-node callback is checked first; the node-list branch runs only when no node
        // handler was given.
        if (mNodeHandler != null) {
          XPathExpression xpathExpr = sXPath.compile(mXPathReference);
          Node xmlNode = (Node)xpathExpr.evaluate(document, XPathConstants.NODE);
          if (xmlNode != null) {
            mNodeHandler.handleMessage(xmlNode, webRequest);
          } else {
            mNodeHandler.handleError(document, webRequest);
          }
        } else if (mNodeListHandler != null) {
          XPathExpression xpathExpr = sXPath.compile(mXPathReference);
          NodeList xmlNodeList = (NodeList)xpathExpr.evaluate(document, XPathConstants.NODESET);
          if (xmlNodeList != null) {
            mNodeListHandler.handleMessage(xmlNodeList, webRequest);
          } else {
            mNodeListHandler.handleError(document, webRequest);
          }
        }
      } catch (Exception ex) {
        Utility.LogException(TAG, ex);
      } finally {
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
