/*
 * Delegates boolean parsing to Utility.getBoolean, so DOM values follow the same rule as the rest
 * of the code.
 */
package com.dalrilio.viz.util;

/**
 * Reads DOM attribute and property values.
 */
public class DOMUtility {

	/** YES, Y, TRUE or T in any case; anything else, null included, is false. */
	public static boolean getBoolean(String value)
	{
		return Utility.getBoolean(value);
	}
}
