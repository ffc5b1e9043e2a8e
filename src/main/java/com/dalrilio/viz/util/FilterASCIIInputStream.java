/*
 * Passes every call to the wrapped stream through FilterInputStream, adding no behaviour of its
 * own.
 */
package com.dalrilio.viz.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stream over another one for 7-bit ASCII text. The one caller builds it and reads the stream it
 * wraps instead, so nothing is filtered yet.
 */
public class FilterASCIIInputStream extends FilterInputStream {

	public FilterASCIIInputStream(InputStream in)
	{
		super(in);
	}
}
