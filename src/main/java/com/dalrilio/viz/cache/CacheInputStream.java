/*
 * Tees a stream: each read goes to the wrapped stream, and the bytes it returns are written to
 * mOutputStream. That is an in-memory buffer with the first constructor, or the caller's stream
 * with the second. skip reads through read, so skipped bytes are recorded too, and mark/reset are
 * refused so no byte is recorded twice.
 */
package com.dalrilio.viz.cache;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream that records every byte read through it, so a response can be parsed or decoded and
 * cached in the same pass. It either keeps the bytes in memory (getCacheBuffer) or copies them to an
 * output stream, such as a cache file. Only what is actually read is recorded: bytes the reader
 * never consumes are neither buffered nor copied.
 */
public class CacheInputStream extends FilterInputStream {
	protected final int DEFAULT_BUFFER_SIZE = 8192;

	protected ByteArrayOutputStream mCacheBuffer = null;	// in-memory copy, null when copying to a stream
	protected OutputStream mOutputStream;					// where every byte read is written

	/**
	 * Keeps every byte read in memory. expectedLength only sizes the first buffer; it may be -1 when
	 * the length is unknown, and the buffer grows as needed either way.
	 */
	public CacheInputStream(InputStream in, int expectedLength) {
		super(in);
		// With expectedLength 0 or -1 the buffer starts at 8192 bytes; with 20000 it starts at
		// 20000, and either way it grows if more is read.
		mCacheBuffer = new ByteArrayOutputStream(expectedLength > 0 ? expectedLength : DEFAULT_BUFFER_SIZE);
		mOutputStream = mCacheBuffer;
	}

	/**
	 * Writes every byte read to out. out is neither flushed nor closed here; the caller closes it.
	 */
	public CacheInputStream(InputStream in, OutputStream out) {
		super(in);
		mOutputStream = out;
	}

	/**
	 * Returns a copy of exactly the bytes read so far, so its length is the number of bytes read.
	 * Returns null when the stream copies to an OutputStream instead.
	 */
	public byte[] getCacheBuffer() {
		return mCacheBuffer != null ? mCacheBuffer.toByteArray() : null;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			mOutputStream.write(b);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int cRead = in.read(buffer, offset, count);
		// Only the bytes delivered are written: asking for 100 and getting 40 records
		// buffer[offset] to buffer[offset + 39], and a result of 0 or -1 records nothing.
		if (cRead > 0)
			mOutputStream.write(buffer, offset, cRead);
		return cRead;
	}

	/**
	 * Skipped bytes are read and recorded too, so the copy has no gaps.
	 */
	@Override
	public long skip(long n) throws IOException {
		// The scratch buffer is capped at 8192 bytes and is empty when n is 0 or negative, so
		// skip(-5) returns 0 without reading.
		byte[] buffer = new byte[(int) Math.min(n > 0 ? n : 0, DEFAULT_BUFFER_SIZE)];
		long cSkipped = 0;
		while (cSkipped < n) {
			// Each pass asks for the remainder or a full buffer: skip(20000) asks for 8192, 8192,
			// then 3616, and stops early at end of stream.
			int cRead = read(buffer, 0, (int) Math.min(n - cSkipped, buffer.length));
			if (cRead < 0)
				break;
			cSkipped += cRead;
		}
		return cSkipped;
	}

	/**
	 * mark/reset would read bytes a second time and record them twice, so they are not offered,
	 * whatever the wrapped stream supports.
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}
}
