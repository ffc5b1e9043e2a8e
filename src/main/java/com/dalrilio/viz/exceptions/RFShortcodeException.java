/*
 * Exception type for shortcode evaluation failures, built from a message alone with no cause
 * attached.
 */
package com.dalrilio.viz.exceptions;

/**
 * Thrown when a shortcode or shortcode expression cannot be evaluated.
 * Checked; only the message is kept, and a lower-level failure is wrapped by passing on its message.
 */
public class RFShortcodeException extends Exception
{
	public RFShortcodeException(String message)
	{
		super(message);
	}
}
