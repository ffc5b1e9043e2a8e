/*
 * Evaluates JavaScript with Mozilla Rhino and turns results into strings. The constructor enters a
 * Context and creates a standard scope, storing both in static fields that the static
 * evaluateJavascript uses, so an instance must exist before any evaluation. init runs the
 * application's script includes once the script tags are stripped, leaving their definitions in
 * that shared scope for later expressions.
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.util.StringUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/*
 * Class to evaluate Javascript expressions
 */

public class RFJavascript {
	protected static Scriptable mScope;
	protected static Context mContext;
	protected static String TAG = "RFJavascript";
	protected String JAVASCRIPT_HEADER = "<script type=\"text/javascript\">";
	protected String JAVASCRIPT_TRAILER = "</script>";
	
	public RFJavascript()
	{
		mContext = Context.enter();
	    // Level -1 runs scripts in Rhino's interpreter instead of compiling them to JVM classes,
	    // which Android's runtime cannot load.
	    mContext.setOptimizationLevel(-1); // will be slower than the compiled one
	    mScope = mContext.initStandardObjects();
	}
	
	public static String evaluateJavascript(String expr, String name, int lineno)
	{
		String value = null;
		long t0 = System.currentTimeMillis();
	    Object result = mContext.evaluateString(mScope, expr, name, lineno, null);
	    long t1 = System.currentTimeMillis();
	    Log.d(LoadView.TAG_TIME, "javascript time expr = " + expr + " " + (t1-t0) + " msec");
		// An undefined result returns null.
		if (!(result instanceof Undefined)) {
			if (result instanceof Double) {
				Double dblValue = ((Double) result).doubleValue();
				int iIntegerPart = dblValue.intValue();

				// 3.0 gives "3" and 2.5 gives "2.5". intValue saturates, so 1e10 leaves a nonzero
				// difference and prints "1.0E10".
				if (dblValue - iIntegerPart == 0.0) {
					value = Integer.toString(dblValue.intValue());
				} else {
					value = Double.toString(((Double) result).doubleValue());
				}
			} else if (result instanceof String) {
				value = (String) result;
			} else if (result instanceof Integer) {
				value = Integer.toString(((Integer) result).intValue());
			} else {
				value = result.toString();
			}
		}
		
		return value;
	}
	
	public void init (String applicationJavascriptIncludes, String name, int lineno)
	{
	    if (applicationJavascriptIncludes != null)
	    {
	    	String jsToEvaluate = StringUtil.stripHeaderAndTrailerSoftly(applicationJavascriptIncludes, JAVASCRIPT_HEADER, JAVASCRIPT_TRAILER);
	    	// The result is discarded; only the definitions left in mScope matter.
	    	evaluateJavascript(jsToEvaluate, name, lineno);
	    }
	}
	
}
