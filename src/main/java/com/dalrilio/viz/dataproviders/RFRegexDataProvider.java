/*
 * Keeps raw text as the string property "data" and answers queries by treating each reference as a
 * Java regular expression over that text. getCount counts the matches and getString returns the
 * first one. getStringList returns all matches, unless a list was stored for that reference with
 * addVector. No XPath document is held, so getXMLData reports zero.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.util.FileUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RFRegexDataProvider extends RFDataProvider {
  protected static final String TAG = "RFRegexDataProvider";
  
  public RFRegexDataProvider (Activity context, String tagName, List<RFObject> objectList) {
    super(context, tagName, objectList);
  }
  
  public String
  getData () {
    return getStringProperty("data", null);
  }
  
  public long
  getXMLData () {
    return 0;
  }
  
  public void
  handleData (String data) throws Exception {
    setStringProperty("data", data);
  }
  
  public void
  processStream (InputStream is) throws Exception {
    String data = FileUtility.readToString(is);
    setStringProperty("data", data);
  }

  /**
   * Counts successive non-overlapping matches: for data "a1b22" and reference "\d+", the loop
   * finds "1" and then "22", and returns 2.
   */
  public int getCount (String reference) throws RFDataProviderException{
   
    String sourceData = getData();
    
    Pattern pattern = Pattern.compile(reference);

		Matcher m = pattern.matcher(sourceData);
		
		int count = 0;
		while (m.find()) { 
			count++;
		}
		
		return count;
  }
  
  @Override
  public String[] getVector( String tag ) {
    // Looks up a list that addVector stored in the inherited lookup table; null when none was
    // stored under this tag.
    DataProviderCache cacheEntry = mVectorLookupTable.get(tag);    
    return cacheEntry != null ? cacheEntry.getVector() : null;        
  }
  
  public void addVector( String tag, String[] vector ) {
    DataProviderCache cacheEntry = new DataProviderCache(vector, null);
    mVectorLookupTable.put(tag, cacheEntry);     
  }
  
  public String getString (String reference) throws RFDataProviderException {
    String sourceData = getData();

		Pattern pattern = Pattern.compile(reference);

		Matcher m = pattern.matcher(sourceData);
		return m.find() ? m.group() : null;
	}

  @Override
  public String[] getStringList (String ignoreDataRowPath, String reference) throws RFDataProviderException {
    // A list stored under the same reference wins over running the pattern, and a freshly matched
    // list is not stored back.
    String[] vector = getVector(reference); 
    if ( vector == null ) {
      String sourceData = getData();
      
      Pattern pattern = Pattern.compile(reference);
  
      Matcher m = pattern.matcher(sourceData);
      
      List<String> stringList = new ArrayList<String>();
      while (m.find()) { 
        stringList.add(m.group());
      }
      
      vector = new String[stringList.size()];
      stringList.toArray(vector);
    }
    return vector;
  }

  public String getStringValue (String ignoreListDataPath, String reference, int rowIndex) throws RFDataProviderException {
    String[] vector = getStringList(ignoreListDataPath, reference);
    
    // Out-of-range rows give null: with the matches "1" and "22", row 1 returns "22" while row 2
    // and row -1 return null.
    if (vector != null && rowIndex >=0 && rowIndex < vector.length) {
      return vector[rowIndex];
    } else {
      return null;
    }
  }

}
