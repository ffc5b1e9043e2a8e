package com.dalrilio.viz.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalrilio.viz.LoadView;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Miscellaneous utility functions */
public class Utility
{
	protected static final String TAG = "Utility";
	/**
	 * Fully opaque alpha byte, ORed into colors given without alpha.
	 */
	protected static int ALPHA_MASK = 0xFF000000; // AARRGGBB
	/**
	 * Lowercase, so generated hex strings are lowercase.
	 */
	static char[] HEXCHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Logs an exception and its stack trace to the console log; makes it easier
	 * to debug specific problems.
	 */
	public static void LogException(String tag, Throwable ex)
	{
		// 0 logs every frame; a higher value would skip that many innermost frames. Only ex's own
		// frames are logged, not those of its cause.
		int stackLevels = 0;

		// Log at level 'error'
		Log.e(tag, ex.toString());

		// log each frame of the stack trace
		StackTraceElement[] stackTrace = ex.getStackTrace();
		for (int i = stackLevels; i < stackTrace.length; i++)
		{
			Log.e(tag, stackTrace[i].toString());
		}
	}

	/**
	 * Given a path we want to download, get the directory.
	 */
	public static String getDownloadRoot(String downloadPath)
	{
		// Drops the last slash and everything after it. A path without a slash is returned whole.
		int ichSlash = downloadPath.lastIndexOf('/');
		if (ichSlash != -1)
			return downloadPath.substring(0, ichSlash);
		return downloadPath;
	}

	/**
	 * Determines whether we are loading an "on device" layout or not. This is
	 * determined by whether or not the path starts with "device://".
	 * 
	 * @param layoutPath
	 *            The layoutPath to check (root URL).
	 * @return Whether the path specifies an on-device layout.
	 */
	public static boolean isDeviceResource(String layoutPath)
	{
		final String DEVICE = "device://";
		// Case-sensitive prefix test.
		return layoutPath.startsWith(DEVICE);
	}

	/**
	 * Checks if a resource is relative, that is, whether its path contains
	 * "/resources/".
	 */
	public static boolean isRelativeResource(String layoutPath)
	{
		return layoutPath.contains("/resources/");
	}

	/**
	 * Obtains the device resource name from a device path, which is simply the
	 * device path without the "device://" prefix.
	 * 
	 * @param layoutPath
	 *            The root URL of the layout. For device resources, this is
	 *            preceded with "device://".
	 * 
	 * @return The root layout URL, without "device://" hacked onto the front.
	 */
	public static String getDeviceResourceName(String layoutPath)
	{
		final String DEVICE = "device://";
		int ichName = DEVICE.length();
		return layoutPath.substring(ichName);
	}

	/**
	 * Obtains the resource name from a path that starts with "/resources/".
	 * 
	 * @param relativeSrc
	 *            The resource path.
	 * @return The path without its leading "/resources/".
	 */
	public static String getResourceName(String relativeSrc)
	{
		final String RESOURCES = "/resources/";
		// Drops the first 11 characters without checking them. isRelativeResource only checks that
		// the path contains "/resources/", so such a path need not start with it.
		return relativeSrc.substring(RESOURCES.length());
	}

	/**
	 * Returns true iff the string is an app code: hex digits, a dash, hex digits.
	 */
	public static boolean isAppCode(String urlPath)
	{
		// matches() requires the whole string. Both hex runs may be empty, so "-" alone qualifies.
		return (urlPath.matches("[0-9A-Fa-f]*-[0-9A-Fa-f]*"));
	}

	/** Returns true iff the string is a percentage. */
	public static boolean isPercentage(String s)
	{
		// s must be non-empty. Unlike StringUtil.isPercentage, null is not handled.
		return (s.charAt(s.length() - 1) == '%');
	}

	public static int getPercentageValue(String s)
	{
		// Trimmed, so " 50% " counts. Empty gives 0, and fractions are truncated: "12.7%" gives
		// 12.
		String s2 = s.trim();
		int i = 0;
		if (!s2.equals(""))
		{
			if (Utility.isPercentage(s2))
				i = (int) Float.parseFloat((s2.substring(0, s2.length() - 1)));
			else
				i = (int) Float.parseFloat(s2);
		}
		return i;
	}

	public static int getVerticalValue(String s)
	{
		int vv = 0;
		// The percentage is truncated before scaling: "33.3%" with height 800 gives 33 * 800 / 100
		// = 264.
		if (Utility.isPercentage(s))
			vv = (int) (Utility.getPercentageValue(s) * LoadView.getCurrentView().mVirtualDisplayHeight)
				/ 100;
		else
			vv = (int) Float.parseFloat(s);
		return vv;
	}

	public static int getHorizontalValue(String s)
	{
		int hv = 0;
		// Same as getVerticalValue, scaled by the virtual display width.
		if (Utility.isPercentage(s))
			hv = (int) (Utility.getPercentageValue(s) * LoadView.getCurrentView().mVirtualDisplayWidth) / 100;
		else
			hv = (int) Float.parseFloat(s);
		return hv;
	}

	/**
	 * Given a boolean value, return a string representation.
	 * 
	 * @param b
	 *            the value we want to stringize.
	 * @return either "YES" or "NO".
	 */
	public static String toYesNo(boolean b)
	{
		return (b) ? "YES" : "NO";
	}

	/** Given two yes/no values, returns true iff they are the same */
	public static boolean sameBoolean(String s1, String s2)
	{
		// Anything getBoolean does not accept, including null, is false, so sameBoolean(null,
		// "NO") is true.
		return getBoolean(s1) == getBoolean(s2);
	}

	/**
	 * Creates a bitmap from a bitmap stored in the App assets. For loading jpg
	 * and png files stored locally on the device.
	 * 
	 * @param context
	 *            The local context we are running in.
	 * @param deviceImageName
	 *            The simple name of the image on the device, like "myImage.jpg".
	 * @return A Bitmap instance to use in a BitmapDrawable or w/e.
	 */
	public static Bitmap getDeviceBitmap(Context context, String deviceImageName) throws IOException
	{
		// names are relative to the assets folder
		InputStream istream = null;
		Bitmap image = null;

		// first, locate the image in the Assets bundle
		AssetManager assetMgr = context.getAssets();
		try
		{
			// An IOException from open propagates, and the finally block still runs. decodeStream
			// returns null for data it cannot decode.
			istream = assetMgr.open(deviceImageName);
			image = BitmapFactory.decodeStream(istream);
		}
		finally
		{
			if (istream != null)
			{
				// A close failure is swallowed so it cannot replace the bitmap or an exception
				// already in flight.
				try
				{
					istream.close();
				}
				catch (Exception ex)
				{
					// ignore, not serious.
				}
			}
		}

		return image;
	}

	/**
	 * Removes all the non-hex characters from a string, keeping only the digits
	 * and A-F characters, discarding everything else. This is used to
	 * normalize away # and other prefixes on color names.
	 */
	public static String getDigits(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int ich = 0; ich < s.length(); ich++)
		{
			char ch = s.charAt(ich);
			// Keeps the original case; toUpperCase lets a-f match. Character.isDigit also accepts
			// non-ASCII digits.
			if (Character.isDigit(ch) || (Character.toUpperCase(ch) >= 'A' && Character.toUpperCase(ch) <= 'F'))
			{
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	/**
	 * Linear interpolation on an integer value.
	 * 
	 * @param startVal
	 *            The value at fraction = 0 (fully beginning).
	 * @param endVal
	 *            The value at fraction = 1 (fully end).
	 * @param fraction
	 *            The fraction we are interpolating between.
	 */
	static public int interp(int startVal, int endVal, float fraction)
	{
		// Each term is truncated separately: interp(0, 255, 0.5f) = 0 + 127 = 127.
		return (int) (startVal * (1. - fraction)) + (int) (endVal * fraction);
	}

	/**
	 * Linear interpolation on two color values, channel by channel.
	 * 
	 * @param startValue
	 *            The color to use at fraction = 0.. The value is compatible with
	 *            getColorHexValue and toColorHexValue.
	 * @param endValue
	 *            The color to use at fraction = 1.. The value is compatible with
	 *            getColorHexValue and toColorHexValue.
	 * @param fraction
	 *            The fraction between 0 and 1 which we want to interpolate at.
	 * @return A string that is compatible with getColorHexValue.
	 */
	static public String interpolateColorValue(String startValue, String endValue, float fraction)
	{
		// pull out the color values and then interpolate between them
		int iValue1 = getColorHexValue(startValue);
		int a1 = (iValue1 & 0xff000000) >>> 24;
		int r1 = (iValue1 & 0x00ff0000) >> 16;
		int g1 = (iValue1 & 0x0000ff00) >> 8;
		int b1 = iValue1 & 0x000000ff;

		int iValue2 = getColorHexValue(endValue);
		int a2 = (iValue2 & 0xff000000) >>> 24;
		int r2 = (iValue2 & 0x00ff0000) >> 16;
		int g2 = (iValue2 & 0x0000ff00) >> 8;
		int b2 = iValue2 & 0x000000ff;

		// then, interpolate each value also
		int a3 = interp(a1, a2, fraction);
		int r3 = interp(r1, r2, fraction);
		int g3 = interp(g1, g2, fraction);
		int b3 = interp(b1, b2, fraction);

		// Channels are recombined as AARRGGBB and returned as RRGGBBAA text.
		int iAns = (a3 << 24) | (r3 << 16) | (g3 << 8) | b3;
		return toColorHexValue(iAns);
	}

	/**
	 * Converts an integer in the range [0..255] to a two-character hex string. Used
	 * to display colors in the rgba # format.
	 */
	static public String twoCharHexString(int value)
	{
		// Only the low 8 bits are used, so 256 gives "00" and -1 gives "ff".
		char hexchars[] = {HEXCHARS[(value & 0xf0) >> 4], HEXCHARS[value & 0x0f]};
		return new String(hexchars);
	}

	/** Converts an integer color value to a hex string in RRGGBBAA order. */
	public static String toColorHexValue(int colorValue)
	{
		// get out the components and convert them each to hex
		int ia = (colorValue & 0xff000000) >> 24;
		int ir = (colorValue & 0x00ff0000) >> 16;
		int ig = (colorValue & 0x0000ff00) >> 8;
		int ib = colorValue & 0x000000ff;

		// Alpha goes last, matching the 8-digit branch of getColorHexValue. ia is negative for
		// alpha 0x80 and up, since >> keeps the sign, but twoCharHexString masks it back. Example:
		// 0x80FF0000 gives "ff000080".
		String strAns = twoCharHexString(ir) + twoCharHexString(ig) + twoCharHexString(ib) + twoCharHexString(ia);
		return (strAns);
	}

	/** Converts a hex string -- [0-9a-fA-F] -- to an integer color value (0xAARRGGBB). */
	public static int getColorHexValue(String colorValue)
	{
		int ir = 0, ig = 0, ib = 0, ia = 0xff;

		// 0 is fully transparent black.
		if (colorValue == null || colorValue.equals(""))
			return (0); // no color!

		// get rid of the leading '#' if it exists
		if (colorValue.charAt(0) == '#')
			colorValue = colorValue.substring(1);

		// strip out all the non-hex digits
		colorValue = getDigits(colorValue);

		if (colorValue.length() == 4)
		{
			ia = Character.digit(colorValue.charAt(0), 16) * 0x11; // a
			ir = Character.digit(colorValue.charAt(1), 16) * 0x11; // R
			ig = Character.digit(colorValue.charAt(2), 16) * 0x11; // G
			ib = Character.digit(colorValue.charAt(3), 16) * 0x11; // B

			// each digit stands for a doubled digit ("f" is 0xff); shift it into its channel
			ia <<= 24;
			ir <<= 16;
			ig <<= 8;

			ir = ia | ir | ig | ib;
		}
		else if (colorValue.length() == 3)
		{
			ir = Character.digit(colorValue.charAt(0), 16) * 0x11; // R
			ig = Character.digit(colorValue.charAt(1), 16) * 0x11; // G
			ib = Character.digit(colorValue.charAt(2), 16) * 0x11; // B

			// each digit stands for a doubled digit ("f" is 0xff); shift it into its channel
			ir <<= 16;
			ig <<= 8;

			ir = ALPHA_MASK | ir | ig | ib;
		}
		else if (colorValue.length() == 6)
		{
			// no alpha here
			ir = Integer.parseInt(colorValue, 16);
			// Six digits are RRGGBB and always get full alpha: "#336699" gives 0xFF336699.
			ir = ALPHA_MASK | ir;
		}
		else
		{
			// RRGGBBAA
			String sR = colorValue.substring(0, 6);
			// The first 8 digits are read as RRGGBBAA, and alpha moves to the top byte: "ff000080"
			// gives 0x80FF0000.
			ir = Integer.parseInt(sR, 16);
			String sA = colorValue.substring(6, 8);
			ia = Integer.parseInt(sA, 16);
			ir = ir | (ia << 24);
		}

		return (ir);
	}

	/**
	 * Looks for a META element with an HTTP-EQUIV attribute, and if found, returns
	 * the value of the META element's CONTENT attribute.
	 * 
	 * @param doc the HTML document being checked for a redirection
	 * @return the CONTENT value, or null if there is none
	 */
	public static String getRedirectHTML(Document doc)
	{
		String redirectUrl = null;

		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		try
		{
			// Any failure, including a compile or evaluation error, ends in null. Each expression
			// yields only the first matching node.
			XPathExpression expr = xpath.compile("//META/@HTTP-EQUIV");

			Node equivNode = null;
			equivNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
			if (equivNode != null)
			{
				expr = xpath.compile("//META[@HTTP-EQUIV]/@CONTENT");
				Node contentNode = null;
				contentNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
				if (contentNode != null)
					redirectUrl = contentNode.getNodeValue();
			}
		}
		catch (Exception ignore)
		{
		}
		return redirectUrl;
	}

	/** Returns whether a KV val is TRUE -- whether it's YES */
	public static boolean getBoolean(String kval)
	{
		// Case-insensitive: YES, Y, TRUE or T. Anything else, including null, is false.
		return (kval != null && (kval.toUpperCase().equals("YES") || kval.toUpperCase().equals("Y")
			|| kval.toUpperCase().equals("TRUE") || kval.toUpperCase().equals("T")));
	}

	public static int darken(int col)
	{
		// get out the components and halve each color channel
		int ia = (col & 0xff000000) >> 24;
		// Halves each color channel and keeps alpha: 0xFF804020 gives 0xFF402010.
		int ir = ((col & 0x00ff0000) >> 16) >> 1;
		int ig = ((col & 0x0000ff00) >> 8) >> 1;
		int ib = (col & 0x000000ff) >> 1;

		col = ir << 16 | ig << 8 | ib;
		// ia << 24 drops the sign bits that >> 24 brought in, restoring the original alpha byte.
		col = (col & 0x00ffffff) | ia << 24;
		return col;
	}

	/**
	 * Combines a root layout path with a relative path in to a lovely new
	 * instance! The relative paths could be of the form "tabs/1/2" or
	 * "../myimages/image1.png" and this needs to get resolved relative to the
	 * root layout.
	 * 
	 * @param rootPath
	 *            The path of the root layout.
	 * @param relPath
	 *            The relative path to resolve relative to the root path.
	 * @return The full path.
	 */
	public static String combinePath(String rootPath, String relPath)
	{
		// Each leading "../" removes one segment from the end of rootPath, and length > 3 leaves a
		// bare "../" unconsumed. Example: "a/b/c" with "../x.png" gives "a/b/x.png".
		while (relPath.length() > 3 && relPath.startsWith("../"))
		{
			relPath = relPath.substring(3);

			// trim off the last dir in rootPath, too, if applicable
			int ichSlash = rootPath.lastIndexOf('/');
			if (ichSlash != -1)
			{
				rootPath = rootPath.substring(0, ichSlash);
			}
		}

		// relPath must be non-empty. A leading slash is kept rather than doubled.
		if (relPath.charAt(0) == '/')
			return rootPath + relPath;
		else
			return rootPath + "/" + relPath;
	}

	public static String getRootPath(String xpath)
	{
		// Drops the last slash and what follows. Without a slash the input comes back unchanged.
		int ichLastSlash = xpath.lastIndexOf('/');
		if (ichLastSlash != -1)
		{
			xpath = xpath.substring(0, ichLastSlash);
		}
		return xpath;
	}

}
