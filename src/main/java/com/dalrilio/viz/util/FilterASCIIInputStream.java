package com.dalrilio.viz.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes on only the 7-bit ASCII bytes of the stream it wraps; every other byte is dropped.
 */
public class FilterASCIIInputStream extends FilterInputStream {

	public FilterASCIIInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public int read() throws IOException
	{
		int c;
		do {
			c = in.read();
		} while (c > 0x7F);
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n;
		do {
			n = in.read(b, off, len);
			int kept = 0;
			for (int i = 0; i < n; i++) {
				if ((b[off + i] & 0x80) == 0)
					b[off + kept++] = b[off + i];
			}
			if (n > 0)
				n = kept;
		} while (n == 0 && len > 0);
		return n;
	}
}
