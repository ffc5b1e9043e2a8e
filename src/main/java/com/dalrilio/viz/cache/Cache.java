package com.dalrilio.viz.cache;

import android.content.Context;

import com.dalrilio.viz.comparators.FileDateComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Cache {
	
	protected boolean mExternal;

	protected Context mContext;

	public void setExternal(boolean external) {
		mExternal = external;
	}

	public boolean getExternal() {
		return mExternal;
	}

	public Cache(Context c) {
		mContext = c;
		mExternal = false;
	}

	// This function converts string to file-system-safe names
	public static String happyfilename(String addr) {
		// Every character that is not a letter or digit becomes '_', e.g. "a/b.png" gives
		// "a_b_png". Different addresses can therefore share a file name, e.g. "a/b" and "a.b".
		StringBuffer sb = new StringBuffer(addr.length());
		for (int ich = 0; ich < addr.length(); ich++) {
			char ch = addr.charAt(ich);
			if (!Character.isLetterOrDigit(ch))
				ch = '_';

			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Clears a 'cache' directory where the files are cached to disk Removes all
	 * files that are older than maxAge
	 * 
	 * Removes, in order of oldest to newest, files until clearSize bytes in
	 * order to make room for new items
	 * 
	 * @param cacheDir
	 * @param maxAge
	 * @param maxSize
	 * @param clearSize
	 */
	public static void clearCacheDirectory(File cacheDir, long maxAge,
			long maxSize, long clearSize) {

		long currTime = System.currentTimeMillis();

		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		long totalSize = 0;

		// Loop through all the files
		// and remove them if the difference between the lastModifed
		// and currTime > maxAge
		// Otherwise add their size to the total size
		for (File cacheFile : files) {
			long t = cacheFile.lastModified();
			// Files last modified more than maxAge ms before now are deleted, e.g. maxAge 86400000
			// removes files untouched for over a day.
			if (currTime - maxAge > t) {
				cacheFile.delete();
			} else {
				totalSize += cacheFile.length();
			}
		}

		if (totalSize > maxSize) {
			SortedMap<File, File> filesMap = new TreeMap<File, File>(
					new FileDateComparator());

			// Insert all the files in order of
			// last modified date into the sorted map
			for (File cacheFile : files) {
				// The map also holds the files deleted above.
				filesMap.put(cacheFile, cacheFile);
			}

			Iterator<Map.Entry<File, File>> iter = filesMap.entrySet().iterator();

			// Delete the files until the threshold is reached by the clear size
			while (iter.hasNext()) {
				Map.Entry<File, File> fileEntry = iter.next();
				File tmpFile = fileEntry.getValue();
				totalSize -= tmpFile.length();
				tmpFile.delete();

				// Eviction stops once the total drops below maxSize - clearSize, e.g. maxSize 10
				// MB and clearSize 2 MB delete files until under 8 MB.
				if (totalSize < maxSize - clearSize) {
					break;
				}
			}
		}
	}

	/**
	 * Only the app's private files directory is checked, through mContext.
	 */
	public boolean fileExists(Context context, String addr) {
		FileInputStream fis = null;

		try {
			fis = mContext.openFileInput(addr);

			if (fis == null) {
				return false;
			}

		} catch (FileNotFoundException ex) {
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}

		return true;
	}

	/**
	 * Returns null if the file already exists or cannot be opened. Otherwise the caller owns the
	 * stream and must close it.
	 */
	public FileOutputStream addStream(String addr) {

		String filename = happyfilename(addr);

		if (fileExists(mContext, filename)) {
			return null;
		} else {
			try {
				return mContext.openFileOutput(filename,
						Context.MODE_PRIVATE);
			} catch (Exception ex) {
				return null;
			}
		}
	}

}
