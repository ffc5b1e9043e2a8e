/*
 * Orders files by lastModified, breaking ties with File.compareTo so that distinct paths never
 * tie.
 */
package com.dalrilio.viz.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified date, oldest first, so Cache.clearCacheDirectory evicts the oldest
 * files first. Files with the same date are ordered by path, so that distinct files never compare
 * equal and a TreeMap keyed by File keeps every one of them.
 */
public class FileDateComparator implements Comparator<File> {

	public int compare(File lhs, File rhs) {
		// lastModified gives 0 for a file that does not exist, so such files sort before every
		// existing one.
		long lhsDate = lhs.lastModified();
		long rhsDate = rhs.lastModified();

		if (lhsDate < rhsDate)
			return -1;
		else if (lhsDate > rhsDate)
			return 1;
		else
			return lhs.compareTo(rhs);
	}
}
