/*
 * Parses XML text straight into a native XPath document and keeps the handle in mXMLData.
 * processStream reads the whole stream and goes through handleData, and finalize releases the
 * handle.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.xpath.XPath;

import java.io.InputStream;
import java.util.List;

public class RFXMLDataProvider extends RFDataProvider {
  protected static final String TAG = "RFXMLDataProvider";
  
  protected long                 mXMLData;
  
  public RFXMLDataProvider (Activity context, String tagName, List<RFObject> objectList) {
    super(context, tagName, objectList);
  }
  
  public long
  getXMLData () {
    return mXMLData;
  }
  
  public void
  handleData (String data) throws Exception {
    mXMLData = XPath.parseDocument(data);
  }
  
  public void
  processStream (InputStream is) throws Exception {
    String data = FileUtility.readToString(is);
    handleData(data);
  }
  
  protected void
  finalize () {
    // Resetting the handle to zero after disposal keeps a second call from disposing of the same
    // handle.
    if (mXMLData != 0) {
      XPath.disposeDocument(mXMLData);
      mXMLData = 0;
    }
  }
}
