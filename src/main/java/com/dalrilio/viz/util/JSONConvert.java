/*
 * Walks a JSON value recursively: an object gives one element per key, an array repeats its
 * enclosing tag for every item, and a leaf becomes escaped text.
 */
package com.dalrilio.viz.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts JSON to XML text: one element per key, an array's values as repeated elements of the
 * array's key, values XML-escaped. The platform's org.json has no XML class.
 */
public class JSONConvert {

	/**
	 * Returns the XML for a JSONObject, a JSONArray or a plain value. A non-null tagName wraps the
	 * result in an element of that name, once for each value of an array; with a null tagName an
	 * object gives only its keys' elements.
	 */
	public static String toString(Object json, String tagName) throws JSONException
	{
		StringBuilder sb = new StringBuilder();
		if (json instanceof JSONObject) {
			JSONObject jo = (JSONObject) json;
			if (tagName != null)
				sb.append('<').append(tagName).append('>');
			Iterator<String> keys = jo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// For an object with key a holding the array 1, 2 under tag r, the output is the r
				// element containing two a elements with texts 1 and 2. Element order follows
				// jo.keys(), which need not match the source text.
				sb.append(toString(jo.get(key), key));
			}
			if (tagName != null)
				sb.append("</").append(tagName).append('>');
		}
		else if (json instanceof JSONArray) {
			JSONArray ja = (JSONArray) json;
			for (int i = 0; i < ja.length(); i++)
				sb.append(toString(ja.get(i), tagName));
		}
		else {
			// Java null and JSONObject.NULL both become the text null; numbers and booleans go
			// through toString, and a string such as x<y is written as x&lt;y.
			String text = (json == null || json == JSONObject.NULL) ? "null" : StringEscapeUtils.forHTML(json.toString());
			if (tagName == null)
				sb.append(text);
			else
				sb.append('<').append(tagName).append('>').append(text).append("</").append(tagName).append('>');
		}
		return sb.toString();
	}
}
