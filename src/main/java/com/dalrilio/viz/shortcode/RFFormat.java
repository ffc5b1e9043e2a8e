/*
 * Converts shortcode values according to a named formatting code. formatString picks the
 * conversion: image extraction, HTML stripping, case change, URL or HTML encoding, or date
 * reformatting. It throws for any code it does not know. The date codes first call getDateFormat
 * to choose between an ISO-like layout and an RFC 822 style layout, parse with Locale.US, then
 * format with a pattern in the default locale. extractImage parses the value as HTML with jsoup
 * and returns the source of the largest sized img.
 */
package com.dalrilio.viz.shortcode;

import android.text.TextUtils;

import com.dalrilio.viz.exceptions.RFFormatException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

public class RFFormat {
	public static final String TAG = "RFFormat";
	public static final String UTF8_ENCODING = "UTF-8";
	public static final String XPATH_IMG_REFERENCE = "/descendant::img";
	/**
	 * Each digit group may be empty, so only the order of the separators is checked, and find()
	 * lets the stamp sit anywhere in the value.
	 */
	protected static final String SHORT_DATETIME_REGEXP = "[0-9]*-[0-9]*-[0-9]*T[0-9]*:[0-9]*:[0-9]*";

	// tags used for image extraction
	public static final String SRC = "src";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	/**
	 * An img whose stated width or height is below this is skipped, so 49x200 never wins.
	 */
	public static final int MIN_IMAGE_SIZE = 50;
	
	/**
	 * Any failure ends the scan and is logged, then rethrown as RFFormatException. This includes a
	 * width or height that Integer.parseInt rejects, such as "100px", and the case where no img
	 * has a src.
	 */
	public static String extractImage(String strValue) throws RFFormatException,
			ParserConfigurationException, XPathExpressionException, IOException, SAXException {
		try {
			Element img;
			int maxSize = 0;
			String srcImage = null;
			
			Document doc = Jsoup.parse(strValue, "");
			Elements imgs = doc.getElementsByTag("img");

			for (Iterator<Element> I = imgs.iterator(); I.hasNext();) {
				img = I.next();
				String widthString;
				String heightString;
				
				widthString = img.attr(WIDTH);
				heightString = img.attr(HEIGHT);
				int width = 0;
				int height = 0;
				
				if (widthString != null && !widthString.equals("")) {
					width = Integer.parseInt(widthString);
					if (width < MIN_IMAGE_SIZE)
						continue;
				}
				
				if (heightString != null && !heightString.equals("")) {
					height = Integer.parseInt(heightString);
					if (height < MIN_IMAGE_SIZE)
						continue;
				}

				// an image without size is only taken when nothing was found yet
				if ((width != 0 && height != 0 || srcImage != null) && width * height <= maxSize)
					continue;
				// Reaching here means this img beats the current pick. With A unsized, B 100x80
				// and C 60x60, A is taken first, B replaces it (8000 > 0) and C is skipped (3600
				// <= 8000).
				String srcImageNew;
				srcImageNew = img.attr(SRC);
				// jsoup gives "" for a missing src, so such an image is skipped.
				if (srcImageNew != null && !srcImageNew.equals("")) {
					srcImage = srcImageNew;
					// Only a fully sized image sets maxSize, so after an unsized pick maxSize
					// stays 0 and any later sized image replaces it.
					if (width != 0 && height != 0)
						maxSize = width * height;
				}
			}
			if (srcImage != null && !srcImage.equals("")) {
				return srcImage;
			}
			// This throw lands in the catch below, so it is logged and rethrown with the same
			// message.
			throw new RFFormatException("extract image failed on " + strValue);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
			throw new RFFormatException("extract image failed on " + strValue);
		}
	}

	/**
	 * A null formattingCode returns the value untouched. The date codes parse in the default time
	 * zone unless the text names a zone, and day and month names in the output follow the default
	 * locale.
	 */
	public static String formatString (String value, String formattingCode) throws Exception
	{
		if (formattingCode != null) {
			if (formattingCode.equals("extract_image")) {
				value = extractImage(value);
			} else if (formattingCode.equals("clean_html")) {
				value = StringUtil.stripHTMLTags(value);
			} else if (formattingCode.equals("to_lower")) {
				// toLowerCase() and toUpperCase() use the default locale.
				value = value.toLowerCase();
			} else if (formattingCode.equals("to_upper")) {
				value = value.toUpperCase();
			} else if (formattingCode.equals("urlencode")) {
				// URLEncoder does form encoding, so a space becomes "+".
				value = URLEncoder.encode(value, RFFormat.UTF8_ENCODING);
			} else if (formattingCode.equals("javascript_escape")) {
				// This escapes <, >, &, and quote characters as HTML entities.
				value = TextUtils.htmlEncode(value);
			} else if (formattingCode.equals("shortdate")) {
				String dateFormat = getDateFormat(value);
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
				// parse(String) reads from the start of the value and ignores trailing text, so
				// the stamp must open the value even though getDateFormat finds it anywhere.
				// Otherwise the ParseException propagates.
				Date inputDate = sdf.parse(value);
				// "2012-03-04T10:15:00" becomes "03/04/12".
				SimpleDateFormat sdfShort = new SimpleDateFormat("MM/dd/yy");
				value = sdfShort.format(inputDate);
			} else if (formattingCode.equals("mediumdate")) {
				String dateFormat = getDateFormat(value);
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
				Date inputDate = sdf.parse(value);
				// The same input gives "Sun Mar 4" in an English locale.
				SimpleDateFormat sdfMedium = new SimpleDateFormat("EEE MMM d");
				value = sdfMedium.format(inputDate);
			} else if (formattingCode.equals("longdate")) {
				String dateFormat = getDateFormat(value);
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
				Date inputDate = sdf.parse(value);
				// In an English locale this gives "Sunday March 4, 2012".
				SimpleDateFormat sdfLong = new SimpleDateFormat("EEEE MMMM d, yyyy");
				value = sdfLong.format(inputDate);
			} else if (formattingCode.equals("year")) {
				String dateFormat = getDateFormat(value);
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
				Date inputDate = sdf.parse(value);
				SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
				value = sdfYear.format(inputDate);
			} else if (formattingCode.equals("milliseconds")) {
				String dateFormat = getDateFormat(value);
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
				Date inputDate = sdf.parse(value);
				// Milliseconds since the epoch, e.g. "Sun, 04 Mar 2012 10:15:00 GMT" gives
				// "1330856100000" (both input layouts hold whole seconds only).
				value = Long.toString(inputDate.getTime());
			} else if (formattingCode.equals("mediumdatetime")) {
				String dateFormat = getDateFormat(value);
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
				Date inputDate = sdf.parse(value);
				// With hh the hour is on a 12-hour clock, so 10:15 gives "Sun Mar 04, 10:15 AM".
				SimpleDateFormat sdfMediumDateTime = new SimpleDateFormat("EEE MMM dd, hh:mm aa");
				value = sdfMediumDateTime.format(inputDate);
			} else if (formattingCode.equals("shorttime")) {
				String dateFormat = getDateFormat(value);
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
				Date inputDate = sdf.parse(value);
				// 22:15 gives "10:15 PM" in an English locale.
				SimpleDateFormat sdfShortTime = new SimpleDateFormat("hh:mm aa");
				value = sdfShortTime.format(inputDate);
			} else {
				throw new RFFormatException(
						"shortcode " + value + " unsupported formatting code " + formattingCode);
			}
		}
		return value;
	}

	/**
	 * Values containing an ISO-like stamp use the first pattern. Everything else is parsed as an
	 * RFC 822 style date with a zone name, whose English names formatString reads with Locale.US.
	 */
	public static String getDateFormat(String value) {
		Pattern pattern = Pattern.compile(SHORT_DATETIME_REGEXP);
		Matcher m = pattern.matcher(value);
		// "2012-03-04T10:15:00" matches; "Sun, 04 Mar 2012 10:15:00 GMT" has no '-' so it falls to
		// the long layout.
		if (m.find()) {
			// short date format
			return "yyyy-MM-dd'T'HH:mm:ss";
		} else {
			// long date format
			return "EEE, dd MMM yyyy HH:mm:ss zzz";
		}
	}
}
