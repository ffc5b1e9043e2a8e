/*
 * Shortcode handler whose execute ignores every argument and always returns the empty string, so
 * the shortcode renders as nothing.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

public class RFNullShortcode extends RFShortcode
{
	public String execute (String source,
						   String arguments,
						   RFObject shortcodeContext,
						   List<RFObject> objectList) throws RFShortcodeException
	{
		return "" ;
	}

}
