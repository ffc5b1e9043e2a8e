/*
 * Hands stream reading to WebServiceHelper.getResponseBodyAsString, so file and network bodies are
 * read alike.
 */
package com.dalrilio.viz.util;

import java.io.IOException;
import java.io.InputStream;

import com.dalrilio.viz.network.WebServiceHelper;

/**
 * Reads files and streams.
 */
public class FileUtility {

	/** Reads the whole stream as UTF-8 text. */
	public static String readToString(InputStream is) throws IOException
	{
		return WebServiceHelper.getResponseBodyAsString(is);
	}
}
