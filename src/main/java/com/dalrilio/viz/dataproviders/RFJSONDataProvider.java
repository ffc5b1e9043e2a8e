/*
 * Converts JSON text into a native XPath document. parseXMLData turns the JSON object into XML
 * with JSONConvert, wraps it in a single root element and parses it. handleData and processStream
 * store the result in mXMLData, which finalize releases.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.JSONConvert;
import com.dalrilio.viz.xpath.XPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RFJSONDataProvider extends RFDataProvider {
  protected static final String TAG = "RFJSONDataProvider";
  
  /**
   * Native document handle; zero when nothing has been parsed or the input was null or empty.
   */
  protected long                 mXMLData;
  
  public RFJSONDataProvider (Activity context, String tagName, List<RFObject> objectList) {
    super(context, tagName, objectList);
  }
  
  public long
  getXMLData () {
    return mXMLData;
  }
  
  public long
  parseXMLData (String rawData) throws JSONException, ParserConfigurationException, IOException,
                               SAXException {
    // Stays zero for null or empty input, so callers get a zero handle and no parse is attempted.
    long documentHandle = 0;
    
    if (rawData != null && rawData.length() > 0) {
      JSONObject json = new JSONObject(rawData);
      String xmlString = JSONConvert.toString(json, null);
      // The capacity covers the converted text plus the declaration and root tags appended below.
      StringBuffer sb = new StringBuffer(xmlString.length() + 100);
      sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      // Wrapping the converted text in one root element gives a single document whose queries
      // start from /root.
      sb.append("<root>");
      sb.append(xmlString);
      sb.append("</root>");
      String wrappedXML = sb.toString();
      
      documentHandle = XPath.parseDocument(wrappedXML);
    }
    
    return documentHandle;
  }
  
  public void
  handleData (String data) throws Exception {
    mXMLData = parseXMLData(data);
  }
  
  public void
  processStream (InputStream is) throws Exception {
    String rawData = FileUtility.readToString(is);
    mXMLData = parseXMLData(rawData);
  }
  
  protected void
  finalize () {
    if (mXMLData != 0) {
      XPath.disposeDocument(mXMLData);
      mXMLData = 0;
    }
  }
}
