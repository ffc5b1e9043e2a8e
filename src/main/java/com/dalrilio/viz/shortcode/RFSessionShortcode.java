/*
 * Keeps session variables in a static table mapping each id to a SessionData, which holds the
 * value and the objects that display it. Targets register per id through addTarget, either
 * directly or through addTargetToSetActions, which walks an object's condition and value
 * expressions for session shortcodes. setSessionValue stores a new value and asks each registered
 * target to refresh its session shortcode for that id. Reads give "" for unknown ids, and
 * clearSession drops every target but keeps the values.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

public class RFSessionShortcode extends RFShortcode {
	protected static final String TAG = "RFSessionShortcode";

	static Hashtable<String, SessionData> sSessionValues = new Hashtable<String, SessionData>();

	public static void setSessionValue(RFObject cause, String id, String value, List<RFObject> objectList)
			throws Exception {
		SessionData data = sSessionValues.get(id);
		if (data == null) {
			// A fresh entry has no targets, so nothing refreshes unless addTarget already created
			// the entry.
			data = new SessionData(value);
		}
		else {
			data.mValue = value;
		}
		sSessionValues.put(id, data);
		for (RFObject target: data.mTargetList) {
			List<TagValue> valueList = cause.getTagValues();
			TagValue.findShortcode(valueList, "session", id);
			try {
				// Failures are rethrown as RFActionException with the same message, which stops
				// the loop, so later targets are not refreshed.
				target.updateShortcode("session", id, false, objectList);
			} catch (XPathExpressionException xpex) {
				throw new RFActionException(xpex.getMessage());
			} catch (RFShortcodeException rfsex) {
				throw new RFActionException(rfsex.getMessage());
			}
		}
	}

	public static List<RFObject> getTargetList(String id) {
		SessionData data = sSessionValues.get(id);
		// Unknown ids give null here, unlike getSessionValue, which gives "".
		if (data == null)
			return null;

		return data.mTargetList;
	}

	public static String getSessionValue(String id) {
		SessionData data = sSessionValues.get(id);
		if (data == null) {
			return "";
		}
		return data.mValue;
	}

	public static void addTarget(String sessionShortcodeArguments,
			RFObject target) {
		SessionData data = sSessionValues.get(sessionShortcodeArguments);
		if (data == null) {
			// Registering first creates the entry with "", so reads before any set still see the
			// empty string.
			data = new SessionData("");
			sSessionValues.put(sessionShortcodeArguments, data);
		}
		data.addTarget(target);
	}

	// registers target with every [session:...] shortcode in the expression,
	// including those nested in the expression's arguments
	public static void setTargetsFromShortcodeExpr(ShortcodeExpr expr,
			RFObject target) {
		if (expr.isShortcode()) {
			if (expr.getShortcodePrefixCode().equals("session")) {
				String sessionVariable = expr.getSourceID();
				addTarget(sessionVariable, target);
			}
		}
		// For boolean expressions only the first two arguments are walked. Other expressions walk
		// every argument, and a null argument list ends the recursion.
		if (expr.isBooleanExpression()) {
			setTargetsFromShortcodeExpr(expr.mArguments.get(0), target);
			setTargetsFromShortcodeExpr(expr.mArguments.get(1), target);
		} else if (expr.mArguments != null) {
			for (ShortcodeExpr arg : expr.mArguments) {
				setTargetsFromShortcodeExpr(arg, target);
			}
		}
	}

	public static void addTargetToSetActions(RFObject target) {
		List<TagValue> valueList;

		valueList = target.getTagValues();
		for (TagValue value : valueList) {
			if (value.mConditionExpr != null) {
				setTargetsFromShortcodeExpr(value.mConditionExpr, target);
			}
			if (value.mValueExpr != null) {
				setTargetsFromShortcodeExpr(value.mValueExpr, target);
			}
		}
	}

	public static void clearSession() {
		for (Map.Entry<String, SessionData> entry : sSessionValues.entrySet()) {
			SessionData data = entry.getValue();
			data.mTargetList.clear(); // forget the targets, keep the values
		}
	}

	@Override
	public String execute(String source, String arguments, RFObject rfObject,
			List<RFObject> objectList) throws RFShortcodeException {
		// Only source is used, as the variable name; the arguments and context object are ignored.
		return getSessionValue(source);
	}
}
