/*
 * Exception type for unreadable RFML markup, built from a message alone with no cause attached.
 */
package com.dalrilio.viz.exceptions;

/**
 * Thrown when RFML markup cannot be parsed or read.
 * Checked; only the message is kept, and a lower-level failure is wrapped by passing on its message.
 */
public class RFMLParseException extends Exception
{
	public RFMLParseException(String message)
	{
		super(message);
	}
}
