/*
 * Escapes a string character by character into a builder sized to the input, which grows as
 * entities lengthen the result.
 */
package com.dalrilio.viz.util;

/**
 * Escapes text for HTML.
 */
public class StringEscapeUtils {

	/** Replaces & < > " and ' with their character entities. */
	public static String forHTML(String text)
	{
		// text must not be null; a null throws NullPointerException at text.length().
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': result.append("&amp;"); break;
			case '<': result.append("&lt;"); break;
			case '>': result.append("&gt;"); break;
			case '"': result.append("&quot;"); break;
			case '\'': result.append("&#39;"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}
}
