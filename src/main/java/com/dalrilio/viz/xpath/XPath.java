/*
 * Exposes native XPath queries over a parsed document, which is referred to by the long handle
 * that parseDocument returns.
 */
package com.dalrilio.viz.xpath;

public class XPath 
{
	static {
		// Runs once when the class loads, so the native methods below can be resolved before their
		// first call.
		System.loadLibrary("pugixml");
	}
	
	public static native long parseDocument(String document) throws IllegalArgumentException;
	public static native long disposeDocument(long document);
	
	public static native void forceCrash();

	public static native String xpathScalar(long document, String expression);
	public static native Object[] xpathVector(long document, String expression);
	public static native int xpathCount(long document, String expression);
}
