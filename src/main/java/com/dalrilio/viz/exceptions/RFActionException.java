/*
 * Exception type for actions that fail, built from a message with no cause attached.
 */
package com.dalrilio.viz.exceptions;

/**
 * Thrown when an action cannot be executed.
 * Checked; only the message is kept, and a lower-level failure is wrapped by passing on its message.
 */
public class RFActionException extends Exception
{
	public RFActionException(String message)
	{
		super(message);
	}
}
