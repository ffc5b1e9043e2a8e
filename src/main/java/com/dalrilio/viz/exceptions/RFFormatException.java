/*
 * Exception type for formatting failures, built from a message alone with no cause.
 */
package com.dalrilio.viz.exceptions;

/**
 * Thrown when RFFormat cannot format a value.
 * Checked; only the message is kept, and a lower-level failure is wrapped by passing on its message.
 */
public class RFFormatException extends Exception
{
	public RFFormatException(String message)
	{
		super(message);
	}
}
