/*
 * Exception type for provider loading or XPath failures, built from a message with no cause
 * attached.
 */
package com.dalrilio.viz.exceptions;

/**
 * Thrown when a data provider cannot load its data or evaluate an XPath expression.
 * Checked; only the message is kept, and a lower-level failure is wrapped by passing on its message.
 */
public class RFDataProviderException extends Exception
{
	public RFDataProviderException(String message)
	{
		super(message);
	}
}
