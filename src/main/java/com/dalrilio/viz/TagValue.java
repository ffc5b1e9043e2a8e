/*
 * Holds one styling attribute as a tag name plus a value, with an optional condition and an
 * optional landscape/portrait constraint, and searches and evaluates lists of such entries. A
 * value or condition is either a literal string or a ShortcodeExpr; once an expression is
 * evaluated, its result string is cached in mValue or mCondition. A null result next to a non-null
 * expression therefore means the entry has not been evaluated yet, and clear and findShortcode
 * rely on that to force evaluation to run again. evaluateList calls tryEvaluate on each entry and
 * keeps those whose condition holds. find and findUnconditional scan from the end of a list, so a
 * later entry for a tag overrides an earlier one.
 */
package com.dalrilio.viz;

import android.util.Log;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagValue {
	protected static final String TAG = "TagValue";
	/**
	 * undefinedState means the entry applies in both orientations; the other two restrict it to
	 * landscape or to portrait.
	 */
	public enum TriState {trueState, falseState, undefinedState};

	public String mTag = null;
	/**
	 * Either a literal condition string or the cached result of mConditionExpr; tryEvaluate fills
	 * it, and clear and findShortcode reset it to null.
	 */
	public String mCondition = null;
	public ShortcodeExpr mConditionExpr = null;    
	public String mValue = null;
	public ShortcodeExpr mValueExpr = null;    
	public TriState mtLandscape = TriState.undefinedState;
	public TagValue() { }

	/**
	 * The expression objects are shared, not cloned, and when an expression is present its cached
	 * string is not carried over, so the copy must be evaluated again before its value or
	 * condition can be read.
	 */
	public TagValue(TagValue tagValue) {
		this.mTag = tagValue.mTag;
		if (tagValue.mConditionExpr != null) {
			mConditionExpr = tagValue.mConditionExpr;
		} else {
			this.mCondition = tagValue.mCondition;
		}
		if (tagValue.mValueExpr != null) {
			mValueExpr = tagValue.mValueExpr;
		} else {
			this.mValue = tagValue.mValue;
		}
		this.mtLandscape = tagValue.mtLandscape;
	}

	/**
	 * mtLandscape stays undefinedState, so an entry built here applies in either orientation.
	 */
	public TagValue(String tag, ShortcodeExpr conditionExpr, ShortcodeExpr valueExpr) {
		this.mTag          = tag;
		this.mValue        = null;
		this.mValueExpr    = valueExpr;
		this.mCondition    = null;
		this.mConditionExpr = conditionExpr;
	}

	public TagValue(String tag, String value) {
		this.mTag          = tag;
		this.mValue        = value;
	}

	public TagValue(String tag, String ifTest, TriState tLandscape, String value) {
		this.mTag    = tag;
		this.mValue   = value;
		this.mCondition = ifTest;      
		this.mtLandscape = tLandscape;
	}

	/**
	 * An entry counts as true only if its orientation matches the current screen and it either has
	 * no condition at all or its condition string reads as true. For example, with trueState in
	 * portrait the result is false whatever the condition is.
	 */
	public boolean isTrue() {
		boolean landscape = 
				mtLandscape == TriState.undefinedState ||
				(mtLandscape == TriState.trueState &&  LoadView.getLandscape()) || 
				(mtLandscape == TriState.falseState && !LoadView.getLandscape());
		boolean fResult = 
				landscape && 
				((mCondition == null && mConditionExpr == null) || Utility.getBoolean(mCondition));
		return fResult;
	}

	/**
	 * Keeps entries whose literal value equals id, plus every entry that carries a value or
	 * condition expression, because those cannot be compared before evaluation. An entry that has
	 * both kinds of expression is added once for each.
	 */
	public static List<TagValue> filterTagValuesById(List<TagValue> tagValueList, String id) {
		List<TagValue> filteredTagValues = new ArrayList<TagValue>();
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();

			boolean fAdded = false;
			if (tagValue.mValue != null && tagValue.mValue.equals(id)) {
				filteredTagValues.add(tagValue);
				fAdded = true;
			} 
			if (!fAdded) {
				if (tagValue.mValueExpr != null) {
					filteredTagValues.add(tagValue);
				} 

				if (tagValue.mConditionExpr != null) {
					filteredTagValues.add(tagValue);
				}
			}
		}
		return filteredTagValues;
	}
	
	/**
	 * Requires a non-null mTag; the two entries must also have the same orientation constraint, so
	 * a landscape-only entry and an unconstrained entry with the same tag do not match.
	 */
	public boolean matchTag(TagValue target) {
		return (mTag.equals(target.mTag) && (mtLandscape == target.mtLandscape));
	}

	/**
	 * Beyond matchTag, the conditions and the values must each be equal strings or both be null;
	 * the expressions themselves are not compared.
	 */
	public boolean match(TagValue that) {
		return (matchTag(that) && 
				(((mCondition != null && that.mCondition != null) &&  mCondition.equals(that.mCondition)) ||
						(mCondition == null && that.mCondition == null)) &&
				(((mValue != null && that.mValue != null) &&  mValue.equals(that.mValue)) ||
						(mValue == null && that.mValue == null)));        
	}

	/**
	 * A null device matches any device, and "android" always matches. For example, "ipad" matches
	 * only when LoadView reports a tablet, and "iPhone" only when it does not.
	 */
	public static boolean deviceMatch(String device) {
		boolean ret = false;
		if (device == null ||
				device.equalsIgnoreCase("android") || 
				(device.equalsIgnoreCase("tablet") && LoadView.isTablet()) ||
				(device.equalsIgnoreCase("ipad") && LoadView.isTablet()) ||
				(device.equalsIgnoreCase("handheld") && !LoadView.isTablet()) ||
				(device.equalsIgnoreCase("iPhone") && !LoadView.isTablet())) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Uses the same orientation test as isTrue and tryEvaluate, without looking at the condition.
	 */
	public boolean orientationMatch() {
		boolean ret = false;
		if (mtLandscape == TriState.undefinedState ||
				(mtLandscape == TriState.trueState && LoadView.getLandscape()) ||
				(mtLandscape == TriState.falseState && !LoadView.getLandscape())) {
			ret = true;
		}
		return ret;
	}
	
	public boolean isValueShortcode() {
		return (mValueExpr != null);
	}
	
	public boolean isConditionShortcode() {
		return (mConditionExpr != null);
	}

	/**
	 * A condition expression is printed only when a literal or cached condition string is also
	 * present.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append(mTag + " : " + mValue);

		if (mValueExpr != null) {
			sb.append(" " + mValueExpr.toString());
		}

		if (mCondition != null) {
			sb.append(" ? " + mCondition);
			if (mConditionExpr != null) {
				sb.append(mConditionExpr.toString());
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Prefers the expression's text over any cached evaluated value.
	 */
	public String getRawValue() {
		return (mValueExpr != null) ? mValueExpr.toString() : mValue;
	}
	
	public boolean isTag(String[] tags) {
		for (int i = 0; i < tags.length; i++) {
			if (mTag.equals(tags[i])) { return true; }
		}
		return false;
	}

	public boolean isTag(String tag) {
		return mTag.equals(tag);
	}

	public boolean isColorTag() {
		return isTag(RFConstants.COLOR_TAGS);
	}
	
	public boolean isVerticalTag() {
		return isTag(RFConstants.VERTICAL_TAGS);
	}
	
	public boolean isHorizontalTag() {
		return isTag(RFConstants.HORIZONTAL_TAGS);
	}
	
	/**
	 * Interpolatable tags are the color, vertical, horizontal and other numeric groups from
	 * RFConstants.
	 */
	public boolean isInterpolatableTag() {
		return (isTag(RFConstants.COLOR_TAGS) || isTag(RFConstants.VERTICAL_TAGS) || isTag(RFConstants.HORIZONTAL_TAGS) || isTag(RFConstants.OTHER_NUMERIC_TAGS));
	}
	
	/**
	 * Vertical and horizontal tags count as resize tags in addition to RESIZE_TAGS.
	 */
	public boolean isResizeTag() {
		return (isTag(RFConstants.VERTICAL_TAGS)) || (isTag(RFConstants.HORIZONTAL_TAGS)) || isTag(RFConstants.RESIZE_TAGS);
	}
	
	/**
	 * The order of tagList sets priority: the first tag that has a live entry wins, even if
	 * another listed tag appears later in the list.
	 */
	public static TagValue findAny(String[] tagList, List<TagValue> tagValueList) {
		for (int iTag = 0 ; iTag < tagList.length; iTag++) {
			TagValue value = find(tagList[iTag], tagValueList);
			if (value != null) { 
				return value;
			}
		}
		return null;
	}
	
	public static boolean findAll(String[] tagList, List<TagValue> tagValueList) {
		for (int iTag = 0 ; iTag < tagList.length; iTag++) {
			TagValue tagValue = find(tagList[iTag], tagValueList);
			if (tagValue == null) { return false; }
		}
		return true;				
	}

	/**
	 * For a shortcode entry, mValue is null until it has been evaluated, so this can return null
	 * even when find succeeds.
	 */
	public static String findString(String tag, List<TagValue> tagValueList) {
		TagValue tagValue = find(tag, tagValueList);
		return tagValue == null ? null : tagValue.mValue;
	}
	
	/**
	 * Instance method that ignores this object's fields; it only checks whether tag is present in
	 * list.
	 */
	public boolean find(String tag, String[] list) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(tag)) { return true; }
		}
		return false;
	}

	public static String findString(String tag, List<TagValue> tagValueList, String defaultValue) {
		TagValue tagValue = find(tag, tagValueList);
		return (tagValue != null) ? tagValue.mValue : defaultValue;
	}
	
	/**
	 * Besides matching the tag, the entry must pass isTrue, so an entry whose condition or
	 * orientation fails is skipped and an earlier entry for the same tag can be returned instead.
	 */
	public static TagValue find(String tag, List<TagValue> tagValueList) {
		if (tagValueList != null) {
			
			// iterate backwards because values later in list override prior values                
			for (int i = tagValueList.size() - 1; i >= 0; i--) {

				// entries in the list may be null
				TagValue tagValue = tagValueList.get(i);
				if (tagValue != null) {
					if (tagValue.mTag != null &&
							tagValue.mTag.equals(tag) && tagValue.isTrue()) {
						return tagValue;
					}            
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Skips the isTrue test and returns the last entry with the tag; it assumes that entries and
	 * their tags are non-null.
	 */
	public static TagValue findUnconditional(String tag, List<TagValue> tagValueList) {
		if (tagValueList != null) {
			for (int i = tagValueList.size() - 1; i >= 0; i--) {
				TagValue tagValue = tagValueList.get(i);
				if (tagValue.mTag.equals(tag)) {
					return tagValue;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * False both when no live entry exists for the tag and when its value is not a percentage.
	 */
	public static boolean isPercent(String tag, List<TagValue> tagValueList) {
		TagValue tagValue = find(tag, tagValueList);
		if (tagValue != null) {
			return Utility.isPercentage(tagValue.mValue);
		} else {
			return false;
		}
	}

	/**
	 * Each element goes through the copy constructor, so expression-backed entries in the copy
	 * come out unevaluated.
	 */
	public static List<TagValue> copy(List<TagValue> tagValueList) {
		ArrayList<TagValue> copyTagValueList = new ArrayList<TagValue>(tagValueList.size());
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			TagValue newTagValue = new TagValue(tagValue);
			copyTagValueList.add(newTagValue);
		}
		return copyTagValueList;
	}

	/**
	 * Matches on the "value" prefix only, so "value.name" and "values" both qualify.
	 */
	public boolean isValueTag() {
		return mTag.startsWith("value");
	}

	/**
	 * Returns the text after the first dot, for example "value.name" gives "name"; when there is
	 * no dot, indexOf gives -1 and the whole tag is returned.
	 */
	public String getValuePropName() {
		int ichDot = mTag.indexOf('.');
		return mTag.substring(ichDot+1);
	}
	
	/**
	 * Resets the cached result of each expression that references the given shortcode and returns
	 * the affected entries, so only those are evaluated again. An entry whose value and condition
	 * both reference it appears twice in the result.
	 */
	public static List<TagValue> findShortcode(List<TagValue> argList, String shortcodePrefix, String shortcodeValue) {
		List<TagValue> clearedArgList = new ArrayList<TagValue>();
		Iterator<TagValue> iter = argList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			if (tagValue.mValueExpr != null) {
				if (tagValue.mValueExpr.findShortcode(shortcodePrefix, shortcodeValue)) {
					tagValue.mValue = null;
					clearedArgList.add(tagValue);
				}
			}
			
			if (tagValue.mConditionExpr != null) {
				if (tagValue.mConditionExpr.findShortcode(shortcodePrefix, shortcodeValue)) {
					tagValue.mCondition = null;
					clearedArgList.add(tagValue);
				}
			}
		}		
		return clearedArgList;
	}

	/**
	 * Drops every cached expression result in the list; literal values and conditions, which have
	 * no expression, are kept.
	 */
	public static void clear(List<TagValue> argList) {
		Iterator<TagValue> iter = argList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			if (tagValue.mValueExpr != null) { tagValue.mValue = null; }
			if (tagValue.mConditionExpr != null) { tagValue.mCondition = null; }
		}
	}	

	/**
	 * True only if every expression in the list has a cached result; an empty list gives true.
	 */
	public static boolean allEvaluated(List<TagValue> argList) {
		Iterator<TagValue> iter = argList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			if ((tagValue.mValueExpr != null && tagValue.mValue == null) ||
					(tagValue.mConditionExpr != null && tagValue.mCondition == null)) { 
				return false; 
			}
		}
		return true;
	}

	/**
	 * Expressions are searched with findCode, while literal or cached strings must equal target
	 * exactly.
	 */
	public boolean hasCode(String target) {
		return ((mConditionExpr != null && mConditionExpr.findCode(target)) ||
				(mCondition != null && mCondition.equals(target)) ||
				(mValueExpr != null && mValueExpr.findCode(target)) ||
				(mValue != null && mValue.equals(target)));
	}
	
	/**
	 * Returns the first matching entry in list order, unlike find, which scans from the end.
	 */
	public static TagValue findCode(List<TagValue> tagValueList, String target) {
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			if (tagValue.hasCode(target)) {
				return tagValue;
			}
		}
		return null;
	}

	public boolean hasLocationShortcode() {
		String codeList[] = { "app:user-lon", "app:user-lat" };
		for (int iCode = 0; iCode < codeList.length; iCode++) {
			if (hasCode(codeList[iCode])) { return true; }
		}
		return false;
	}
    /**
     * Evaluates the condition first and the value only if the condition produced a result and the
     * orientation matches. It returns true when nothing is left pending and the orientation fits;
     * it does not check whether the condition is true.
     */
    public boolean tryEvaluate(RFObject rfObject, List<RFObject> objectList) {
    	boolean fComplete = true;
    	if (isConditionShortcode()) {
    		try {
				// The cached result is reused, so the expression runs only once until something
				// resets mCondition to null.
				if (mCondition == null) {
					String condition = mConditionExpr.eval(rfObject, objectList);
					// A null result leaves the entry pending; in that case fComplete blocks the
					// value from being evaluated on this call.
					if (condition != null) { 
						mCondition = condition;
					} else {
						fComplete = false;
					}
				}
    		} catch (Exception ex) {
    			Log.e(TAG, "error while evaluating condition " + mConditionExpr);
    			Utility.LogException(TAG, ex);
    			fComplete = false;
    		}
    	}
    	
    	// An entry for the other orientation is never evaluated, which avoids work on values that
    	// would not be applied.
    	boolean fOrientationMatch = 
    			(mtLandscape == TriState.undefinedState) ||
    			((mtLandscape == TriState.trueState) && LoadView.getLandscape()) ||
    			((mtLandscape == TriState.falseState) && !LoadView.getLandscape());
    	if (fOrientationMatch && fComplete && isValueShortcode()) {
    		try {
				if (mValue == null) {
					String value = mValueExpr.eval(rfObject, objectList);
					if (value != null) {
						mValue = value;
					} else {
						fComplete = false;
					}
				}
            } catch (Exception ex) {
                Log.e(TAG, "error while evaluating condition " + mValueExpr);
                Utility.LogException(TAG, ex);
                fComplete = false;
            }
        }
    	
    	return fComplete && fOrientationMatch;
    }
    
    /**
     * Keeps only each entry's tag and current value string; the condition, the orientation and the
     * expressions are dropped, so shortcode entries that were never evaluated get a null value.
     */
    public static List<TagValue> createFixedValues(List<TagValue> tagValues) {
		List<TagValue> fixedValues = new ArrayList<TagValue>(tagValues.size());
		Iterator<TagValue> iter = tagValues.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			TagValue fixedValue = new TagValue(tagValue.mTag, tagValue.mValue);
			fixedValues.add(fixedValue);
		}
		return fixedValues;
    }

    /*
     * Returns the tag values whose shortcodes resolved and whose conditions hold
     */
    public static List<TagValue> evaluateList(RFObject rfObject, List<TagValue> tagValueList, List<RFObject> objectList) 
    		throws RFShortcodeException
    {    	
    	// The returned list holds the same TagValue objects as the input, not copies, and
    	// evaluation caches its results in them.
    	List<TagValue> assignedTagValueList = new ArrayList<TagValue>(tagValueList.size());
        long cumulativeEvaluateTime = 0;
    	Iterator<TagValue> iter = tagValueList.iterator();
    	while (iter.hasNext()) {
    		TagValue tagValue = iter.next();
    		// Registers the object with the app shortcode before evaluating, so location-dependent
    		// values can be tied back to it.
    		if (tagValue.hasLocationShortcode()) {
    			RFAppShortcode.addTarget(rfObject);
    		}    		
    		// A value written as the null shortcode is replaced by the object's default for that
    		// tag before evaluation.
    		if (tagValue.mValue != null && RFShortcode.isNullShortcode(tagValue.mValue)) {
    			tagValue.mValue = rfObject.getDefault(tagValue.mTag);
    		}
            long beforeEvaluateTime = System.currentTimeMillis();
    		if (tagValue.tryEvaluate(rfObject, objectList)) {
    			// Entries that are still pending or in the wrong orientation were already filtered
    			// out above; this check then drops any entry whose condition evaluated to false.
    			if (tagValue.mCondition == null || Utility.getBoolean(tagValue.mCondition)) {
    				assignedTagValueList.add(tagValue);
    			}
    		}
            long afterEvaluateTime = System.currentTimeMillis();
            cumulativeEvaluateTime += (afterEvaluateTime - beforeEvaluateTime);
    	}
    	
    	// add this object as a target of the set actions
    	RFSessionShortcode.addTargetToSetActions(rfObject);    

    	// The logged time covers only the tryEvaluate calls and the condition checks, summed over
    	// all entries.
    	Log.d(LoadView.TAG_TIME, "evaluateTime time id = " + rfObject.getId() + " " + cumulativeEvaluateTime + " msec");

    	return assignedTagValueList;
    }
    
    public static long cumulativeTimeMsec = 0;
}
