/*
 * Turns an HTML page into a native XPath document. handleData cleans the markup with Jsoup and
 * writes it out again as XML before parsing it. processStream reads the whole stream into a string
 * and passes it to handleData. The resulting handle stays in mHTMLData until finalize disposes of
 * it.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.xpath.XPath;

import java.io.InputStream;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class RFHTMLDataProvider extends RFDataProvider {
  protected static final String TAG = "RFXMLDataProvider";
  
  /**
   * Handle returned by XPath.parseDocument; zero means no document is held.
   */
  protected long                 mHTMLData;
  
  public RFHTMLDataProvider (Activity context, String tagName, List<RFObject> objectList) {
    super(context, tagName, objectList);
  }
  
  public long
  getXMLData () {
    return mHTMLData;
  }
  
  public void
  handleData (String data) throws Exception {
    // the page as web servers send it, written out again as well-formed XHTML for the parser
    Document page = Jsoup.parse(data);
    // With pretty printing off, Jsoup adds no indentation whitespace between elements.
    page.outputSettings().syntax(Document.OutputSettings.Syntax.xml).prettyPrint(false);
    
    mHTMLData = XPath.parseDocument(page.outerHtml());
  }
  
  public void
  processStream (InputStream is) throws Exception {
    String data = FileUtility.readToString(is);
    handleData(data);
  }
  
  protected void
  finalize () {
    if (mHTMLData != 0) {
      XPath.disposeDocument(mHTMLData);
      mHTMLData = 0;
    }
  }
}
