package com.dalrilio.viz.cache;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TextCache extends Cache {
	protected final String TAG = "TextCache";

	protected final int BUFFER_INCREMENT = 8192;

	public TextCache(Context c) {
		super(c);
	}

	/**
	 * An existing file is left untouched. True is returned in every case, even when the write
	 * fails; a failed write leaves no file, so no partial copy is read back as the whole.
	 */
	public boolean addBytes(String addr, byte[] cargo, int size) {
		FileOutputStream fos = null;

		String filename = happyfilename(addr);

		if (fileExists(mContext, filename)) {
			return true;
		}

		try {
			fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(cargo, 0, size);

		} catch (Exception ex) {
			mContext.deleteFile(filename);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
			}
		}

		return true;
	}

	public boolean addText(String addr, String data) {
		FileOutputStream fos = null;
		BufferedWriter writer = null;

		String filename = happyfilename(addr);

		// An existing file is kept as is. True is returned even if writing fails, but a failed
		// write, in the writer or when close flushes it, leaves no file.
		if (fileExists(mContext, filename)) {
			return true;
		}

		try {
			fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
			writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

			// The text is written as UTF-8. Closing the writer also closes fos.
			writer.write(data, 0, data.length());

		} catch (Exception ex) {
			mContext.deleteFile(filename);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					mContext.deleteFile(filename);
				}
			}
		}

		return true;
	}

	/**
	 * Returns null when the file is missing. The caller must close the returned stream.
	 */
	public InputStream getInputStream(String addr) {
		FileInputStream fis = null;

		try {
			String filename = happyfilename(addr);

			fis = mContext.openFileInput(filename);
		} catch (FileNotFoundException ex) {
		}

		return fis;
	}

	public String getXmlText(String addr) {

		FileInputStream fis = null;
		String xmlString = null;

		String filename = happyfilename(addr);

		try {
			fis = mContext.openFileInput(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fis, "UTF-8"));

			StringBuffer sb = new StringBuffer();

			String line = null;

			// read in the entire contents of the file as a string, line breaks kept
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}

			// Trim anything before the first '<' and after the last '>'
			String tmpString = sb.toString();
			// For example, "junk<a/>tail" becomes "<a/>". Any read or decoding error is swallowed
			// and null is returned.
			int ichStart = 0;
			int ichEnd = tmpString.length() - 1;
			for (; ichStart < tmpString.length(); ichStart++) {
				if (tmpString.charAt(ichStart) == '<') {
					break;
				}
			}

			for (; ichEnd >= 0; ichEnd--) {
				if (tmpString.charAt(ichEnd) == '>') {
					break;
				}
			}

			xmlString = tmpString.substring(ichStart, ichEnd + 1);

		} catch (Exception ex) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}

		return xmlString;
	}

	/**
	 * Clears the text cache files in the application's files directory
	 */

	public void clearCache(Activity activity, long optMaxAge,
			long optMaxBufferSize, long optClearBufferSize) {

		// This is the same directory BitmapCache clears in internal mode, so internal files of
		// both caches share one age and size budget.
		File workingPath = activity.getFilesDir();

		Cache.clearCacheDirectory(workingPath, optMaxAge, optMaxBufferSize,
				optClearBufferSize);
	}

}
