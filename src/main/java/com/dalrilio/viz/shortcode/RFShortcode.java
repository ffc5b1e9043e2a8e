/*
 * Base for shortcode handlers, each of which implements execute to turn a source and arguments
 * into a string. It also supplies static helpers for parsing shortcode text and wiring update
 * dependencies. addReferences walks a parsed expression and makes the context object an update
 * child of the object named by each shortcode's source id. For session shortcodes it instead
 * attaches the object to every set action that sets that variable. The string helpers locate
 * bracket bounds, the code before the colon and the formatting code after "->".
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFSetAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class RFShortcode {
	protected static final String TAG = "RFShortcode";
	protected static XPath sXPath = XPathFactory.newInstance().newXPath();
	protected static Pattern sShortcodePattern = null; // compile the shortcode
														// pattern just
														// once.

	public abstract String execute(String source, String arguments,
			RFObject rfObjectContext, List<RFObject> objectList)
			throws RFShortcodeException;

	/**
	 * The count covers object references only, because addToSetActions returns 0.
	 */
	public static int addReferences(ShortcodeExpr expr, RFObject rfObject,
			List<RFObject> objectList) {
		int refCount = 0;

		if (expr.isShortcode()) {
			String sourceId = expr.getSourceID();
			if (expr.getShortcodePrefixCode().equals("session")) {
				// for each of the set actions that sets this value,
				// add this object as one of the set action's children
				refCount += addToSetActions(rfObject, objectList, sourceId);
			} else if (addObjectAsChild(rfObject, objectList, sourceId)) {
				++refCount;
			}
		}
		// recurse down the shortcode arguments if any to check for shortcodes
		// within the shortcode
		if (expr.mArguments != null) {
			for (ShortcodeExpr arg : expr.mArguments) {
				refCount += addReferences(arg, rfObject, objectList);
			}
		}
		return refCount;
	}

	// make rfObject an update child of the object with the given id
	protected static boolean addObjectAsChild(RFObject rfObject,
			List<RFObject> objectList, String id) {
		// A null or empty id links nothing and reports false.
		if (id != null && id.length() > 0) {
			RFObject object = RFObject.findObjectById(objectList, id);
			if (object != null) {
				object.addUpdateChild(rfObject);
				Log.d(TAG,
						"adding " + rfObject.getId() + " as a child of "
								+ object.getId());
				return true;
			}
		}
		return false;
	}

	protected static int addToSetActions(RFObject rfChild,
			List<RFObject> objectList, String strSessionValue) {
		RFObject rfObject;
		int refCount = 0;

		final String tag = "session:" + strSessionValue;
		// Each object's set actions are checked, and any whose values hold a property named by the
		// variable gets rfChild as a child. The list stays locked for the whole scan.
		synchronized (objectList) {
			for (Iterator<RFObject> I = objectList.iterator(); I.hasNext();) {
				rfObject = I.next();
				List<RFAction> actions = rfObject.getActions();
				for (Iterator<RFAction> I2 = actions.iterator(); I2.hasNext();) {
					RFAction action = I2.next(); // action on object in
													// objectList
					if (action instanceof RFSetAction) {
						String setTag = action.getValues().getStringProperty(
								strSessionValue, null);
						// Only the presence of the property decides; its value is not compared.
						if (setTag != null) {
							action.addChild(rfChild);
						}
					}
				}
			}
		}
		return refCount;
	}

	// returns the string with the outer brackets removed
	public static String stripBrackets(String rawString, String Brackets) {
		// "x[a:b]y" gives "a:b". With no brackets at all both indexes stay 0 and the result is "".
		// An opener without a closer after it returns the input unchanged. The first loop stops
		// before the last character, so an opener in that position is ignored.
		int ichStart = 0;
		int ichEnd = 0;

		for (int ich = 0; ich < rawString.length() - 1; ++ich) {
			if (rawString.charAt(ich) == Brackets.charAt(0)) {
				ichStart = ich + 1;
				break;
			}
		}

		for (int ich = rawString.length() - 1; ich >= ichStart; --ich) {
			if (rawString.charAt(ich) == Brackets.charAt(1)) {
				ichEnd = ich;
				break;
			}
		}
		if (ichEnd >= ichStart) {
			return rawString.substring(ichStart, ichEnd);
		} else {
			return rawString;
		}
	}

	public static RFDataProvider findProvider(
			List<RFDataProvider> dataProviderList, String id) {
		RFDataProvider provider;

		for (Iterator<RFDataProvider> I = dataProviderList.iterator(); I
				.hasNext();) {
			provider = I.next();
			// The first provider with an equal id wins, and null is returned when none matches.
			if (provider.getId().equals(id)) {
				return provider;
			}
		}
		return null;
	}

	public static boolean isShortcode(String value) {
		boolean result = false;
		// The exact text "[null]" is never treated as a shortcode.
		if (value != null && !isNullShortcode(value)) {
			if (sShortcodePattern == null) {
				// A match needs an opening bracket not preceded by a backslash and a name starting
				// with a letter, '-' or '_'. It also needs a closing bracket whose previous
				// character is not a backslash, so "[ab]" matches while "[a]" does not. The (?ms)
				// flags let the match span lines.
				sShortcodePattern = Pattern
						.compile("(?ms:(^|[^\\\\])\\[[A-Za-z\\-_][A-Za-z0-9\\-_]*.*[^\\\\]\\])");
			}
			Matcher m = sShortcodePattern.matcher(value);
			result = m.find();
		}
		return result;
	}

	public static boolean isNullShortcode(String s) {
		return s.equals("[null]");
	}

	public static int shortcodeEndIndex(String value, int ichIndex) {
		return StringUtil.searchCharIgnoreQuotes(value, ']', ichIndex);
	}

	// For shortcode like "[foo:bar]", return "foo"
	public static String getShortcodeCode(String shortCode, int ichOpenIndex) {
		// find the opening bracket
		int ichExprStart = StringUtil.searchCharIgnoreQuotes(shortCode,
				'[', ichOpenIndex);
		// "x [foo:bar]" from index 0 gives "foo". A shortcode without a colon, such as "[null]",
		// gives null.
		if (ichExprStart != -1) {
			// looks for a colon
			int ichColon = StringUtil.searchCharIgnoreQuotes(shortCode, 
					':', ichExprStart);

			if (ichColon != -1) {
				return shortCode.substring(ichExprStart + 1, ichColon);
			}
		}
		return null;
	}

	public static String removeNamespacePrefix(String value) {
		return value;
	}

	// formatting code is of the form
	// [foo:bar]->format_code
	// or
	// [user:photo](width=100, height=200)->format_code

	public static String getFormattingCode(String shortCode) {
		// Only a "->" right after the first balanced parenthesis group counts.
		// "[user:photo](width=100, height=200)->to_upper" gives "to_upper". Text with no
		// parenthesis gives null.
		int parenCount = 0;
		String formattingCode = null;
		boolean foundOpenParen = false;

		for (int ich = 0; ich < shortCode.length(); ++ich) {
			char ch = shortCode.charAt(ich);

			if (ch == '(') {
				++parenCount;
				foundOpenParen = true;
			} else if (ch == ')') {
				--parenCount;
				if (parenCount == 0 && foundOpenParen) {
					if (shortCode.startsWith("->", ich + 1)) {
						formattingCode = shortCode.substring(ich + 1
								+ "->".length());
					}
					// The scan stops at the first balanced group whether or not "->" follows, so
					// "[foo:f(x)]->to_upper" gives null.
					break;
				}
			}
		}
		return formattingCode;
	}
	
	public static String applyFormatting (String formattingCode, String value) {
		// Only "extract_image" changes the value, and the value must parse as XML with Config's
		// builder. Unlike RFFormat.extractImage, this takes the src of the first img. Any failure,
		// including an img without src, is logged and the value comes back unchanged.
		if (formattingCode.equals("extract_image")) {
			StringReader sr;

			sr = new StringReader(value);
			InputSource source = new InputSource(sr);
			source.setEncoding("UTF-8");
			try {
				DocumentBuilder docBuilder = Config.newDocumentBuilder();
				Document doc = docBuilder.parse(source);
				NodeList imageNodeList = doc.getElementsByTagName("img");
				
				if (imageNodeList != null && imageNodeList.getLength() != 0) {
					Node imageNode = imageNodeList.item(0);
					Node imageAttributeNode = imageNode.getAttributes().getNamedItem("src");
					String imageName = imageAttributeNode.getNodeValue();
					value = imageName;
				}

			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
			}

		} 
		return value;
		
	}
}
