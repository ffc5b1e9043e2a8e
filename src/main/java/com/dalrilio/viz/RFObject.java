/*
 * Base class for objects built from a view's markup: each one holds tag values (property settings
 * that may carry shortcode value or condition expressions), a list of actions keyed by operation
 * name, and links to dependent objects. Tag values are loaded through setTagValues, mergeTagValues
 * or addTagValue, and setReferencesForAllShortcodes then registers each expression's references
 * across the shared object list. A change flows through updateShortcode or update into
 * setProperties, which evaluates the values against mObjectList, applies them, and lets
 * updateDependentTargets re-evaluate each child. Actions run on the UI thread through
 * ExecuteActionsRunnable, or are queued while a view is parsed on the main thread until
 * executeDeferredActions posts them.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public abstract class RFObject extends RFPropertiesImpl {
	/**
	 * getLoadView and findParentUserWidgetOrRoot cast this to RFActivityInterface, so the activity
	 * must implement it or those calls throw ClassCastException.
	 */
	public Activity mActivity;
	/**
	 * Shared list of all objects in the view; setPropertiesInternal and getDefault evaluate
	 * against it, and the static lookups lock on whatever list they are given.
	 */
	public List<RFObject> mObjectList;
	/**
	 * Created lazily by deferAction or deferActions and reset to null by executeDeferredActions,
	 * so null means nothing is queued.
	 */
	protected List<RFAction> mDeferredActionList;

	public List<RFObject> getObjectList() {
		return mObjectList;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public LoadView getLoadView() {
		return ((RFActivityInterface) mActivity).getLoadView();
	}

	/**
	 * getDefault passes this name to RFObjectFactory to build a fresh widget of the same kind.
	 */
	protected String mName;

	protected static final String TAG = "RFObject";
	/**
	 * When null, getId falls back to the simple class name.
	 */
	protected String mID;

	/**
	 * Null means getDownloadPrefix reads the current view path from LoadView at each call rather
	 * than a fixed value.
	 */
	protected String mDownloadPrefix = null;

	/**
	 * setTagValues places these ahead of the markup-supplied values; the constructor starts it
	 * empty.
	 */
	protected List<TagValue> mDefaultTagValues;

	/**
	 * Stays null until setTagValues or addTagValue runs, so getTagValues can return null before
	 * loading.
	 */
	protected List<TagValue> mTagValues;

	/**
	 * Objects that updateDependentTargets re-evaluates when this object changes; filled by
	 * addUpdateChild.
	 */
	protected List<RFObject> mNotifyChildList;
	/**
	 * Back-link set by addUpdateChild; isDescendantOf climbs these links.
	 */
	protected RFObject mUpdateParent;
	protected List<RFAction> mActionList;

	/**
	 * mTagValues and mDeferredActionList are left null here and created on first use.
	 */
	public RFObject(Activity activity, String name, List<RFObject> objectList) {
		mName = name;
		mNotifyChildList = new ArrayList<RFObject>();
		mActionList = new ArrayList<RFAction>();
		mDefaultTagValues = new ArrayList<TagValue>();
		mObjectList = objectList;
		mActivity = activity;
	}

	public void setId(String id) {
		mID = id;
	}

	public String getName() {
		return (mName);
	}

	public String getDownloadPrefix() {
		return (mDownloadPrefix == null) ? LoadView.getCurrentViewPath()
				: mDownloadPrefix;
	}

	public void setDownloadPrefix(String downloadPrefix) {
		mDownloadPrefix = downloadPrefix;
	}

	/**
	 * Adds references of shortcodes to the targets. 
	 * @return the number of shortcode expressions found
	 */
	public int setReferencesFromShortcodes(List<TagValue> tagValueList,
			List<RFObject> objectList) {
		// A tag value with both a value expression and a condition expression counts twice, so a
		// list of three such entries returns 6.
		int refCount = 0;
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			if (tagValue.mValueExpr != null) {
				refCount++;
				RFShortcode.addReferences(tagValue.mValueExpr, this, objectList);
			}
			if (tagValue.mConditionExpr != null) {
				refCount++;
				RFShortcode.addReferences(tagValue.mConditionExpr, this,
						objectList);
			}
		}
		return refCount;
	}

	public static int setReferencesForAllShortcodes(List<RFObject> objectList) {
		int refCount = 0;
		// The lock is held across the whole walk, so other locked lookups on the same list wait
		// until every object has registered its references.
		synchronized (objectList) {
			Iterator<RFObject> iter = objectList.iterator();
			while (iter.hasNext()) {
				RFObject object = iter.next();
				refCount += object.setReferencesFromShortcodes(
						object.getTagValues(), objectList);

			}
			return (refCount);
		}
	}

	public int updateShortcode(String shortcodePrefix, String shortcodeValue,
			boolean fExecute, List<RFObject> objectList)
			throws XPathExpressionException, RFShortcodeException {
		// Narrows this object's tag values to those whose shortcodes match the prefix and value;
		// when none match, nothing is re-evaluated or notified and 0 is returned.
		List<TagValue> listTagValues = getTagValues();
		listTagValues = TagValue.findShortcode(listTagValues, shortcodePrefix,
				shortcodeValue);
		if (listTagValues.size() > 0) {
			setProperties(listTagValues, false, true);
			updateDependentTargets(objectList);
		}
		return listTagValues.size();
	}

	public List<TagValue> getProperties(List<TagValue> tagValueList) {
		// The subclass fills in what it can and returns the entries it did not handle; those are
		// then answered from this object's own tag values by tag name.
		List<TagValue> unprocessedTagValues = getPropertiesInternal(tagValueList);
		Iterator<TagValue> iter = unprocessedTagValues.iterator();
		while (iter.hasNext()) {
			TagValue targetTagValue = iter.next();
			TagValue getTagValue = TagValue.find(targetTagValue.mTag,
					this.getTagValues());
			if (getTagValue != null) {
				// Results are written into the caller's TagValue objects in place, which is why
				// the input list itself is returned.
				targetTagValue.mValue = getTagValue.mValue;
			}
		}
		return (tagValueList);
	}

	public abstract List<TagValue> getPropertiesInternal(
			List<TagValue> unprocessedTagValues);

	/**
	 * Static and shared by every object; it sums only the time spent in the apply step, not in
	 * evaluation.
	 */
	public static long cumulativeTimeMsec = 0;

	public synchronized List<TagValue> setProperties(
			List<TagValue> unprocessedTagValueList, boolean fAddShortcode,
			boolean fExecute) {
		// If evaluation throws, this stays the input list, so the caller gets back the unevaluated
		// values.
		List<TagValue> assignedTagValueList = unprocessedTagValueList;
		try {
			long beforeTime = System.currentTimeMillis();
			assignedTagValueList = setPropertiesInternal(
					unprocessedTagValueList, fAddShortcode, fExecute);
			long afterTime = System.currentTimeMillis();
			Log.d(LoadView.TAG_TIME, "createTagValues time id = " + getId()
					+ " " + (afterTime - beforeTime) + " msec");
			beforeTime = System.currentTimeMillis();
			set(assignedTagValueList);
			afterTime = System.currentTimeMillis();
			Log.d(LoadView.TAG_TIME, "setProperties id = " + getId() + " "
					+ (afterTime - beforeTime) + " msec");
			cumulativeTimeMsec += (afterTime - beforeTime);
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
			Log.e(TAG, "threw exception while parsing tags for " + this.getId());
			Log.e(TAG, "tags = " + assignedTagValueList);
		}
		return (assignedTagValueList);
	}

	public TagValue findSetting(String tag) {
		return (TagValue.find(tag, mTagValues));
	}

	public List<TagValue> setPropertiesInternal(
			List<TagValue> unprocessedTagValueList, boolean fAddShortcode,
			boolean fExecute) throws RFShortcodeException {
		// The base version ignores both flags and evaluates every entry against the shared object
		// list.
		return (TagValue.evaluateList(this,
				unprocessedTagValueList, mObjectList));
	}

	public void addAction(RFAction action) {
		mActionList.add(action);
	}

	/**
	 * Binds all the actions in the actionList to this widget.
	 */
	public void addActionList(List<RFAction> actionList) {
		mActionList.addAll(actionList);
	}

	public List<RFAction> getActions() {
		return mActionList;
	}

	/**
	 * Matches on exact, case-sensitive equality of the operation name.
	 */
	public int countMatchingActions(String onOperation) {
		int count = 0;
		Iterator<RFAction> iter = mActionList.iterator();
		while (iter.hasNext()) {
			RFAction action = iter.next();
			if (action.getOnOperation().equals(onOperation))
				count++;
		}
		return (count);
	}

	public List<RFAction> findMatchingActions(String onOperation) {
		List<RFAction> actionList = new ArrayList<RFAction>();
		Iterator<RFAction> iter = mActionList.iterator();
		while (iter.hasNext()) {
			RFAction action = iter.next();
			if (action.getOnOperation().equals(onOperation))
				actionList.add(action);
		}
		return (actionList);
	}

	/**
	 * Counter guarded by this object's monitor through the synchronized accessors below.
	 */
	protected int mActionCount;

	public synchronized void setActionWaitCount(int count) {
		mActionCount = count;
	}

	public synchronized int getActionWaitCount() {
		return (mActionCount);
	}

	public synchronized void decrementActionWaitCount() {
		mActionCount--;
	}

	public synchronized void incrementActionWaitCount() {
		mActionCount++;
	}

	/**
	 * Inner class so each action executes with the enclosing RFObject as its target.
	 */
	public class ExecuteActionsRunnable implements Runnable {
		protected List<RFObject> mObjectList;
		protected List<RFAction> mActionList;

		public ExecuteActionsRunnable(RFObject object, String onOperation,
				List<RFObject> objectList) {
			mObjectList = objectList;
			// The matching actions are captured now, so actions added later are not run by this
			// instance.
			mActionList = object.getActions(onOperation);
		}

		public ExecuteActionsRunnable(List<RFAction> actionList,
				List<RFObject> objectList) {
			mObjectList = objectList;
			mActionList = actionList;
		}

		public boolean shouldRun() {
			return (!mActionList.isEmpty());
		}

		@Override
		public void run() {
			int actionFiredCount = 0;
			if (mActionList != null && !mActionList.isEmpty()) {
				// Each action raises the refresh count before it runs, and the matching decrements
				// happen only after the whole batch, so the count stays raised for the entire
				// batch: three actions give three increments, then three decrements, then
				// doneRefresh.
				LoadView.initRefresh(getActivity());
				Iterator<RFAction> iter = mActionList.iterator();
				while (iter.hasNext()) {
					RFAction action = iter.next();
					LoadView.incrementActionRefreshCount();
					// A failing action is logged and the loop continues, so one bad action neither
					// stops the rest nor skips its decrement.
					try {
						action.execute(RFObject.this, mObjectList);
					} catch (Exception ex) {
						Utility.LogException(TAG, ex);
					}
					actionFiredCount++;
				}
				for (int iAction = 0; iAction < actionFiredCount; iAction++) {
					try {
						LoadView.decrementActionRefreshCount(getActivity());
					} catch (Exception ex) {
						Utility.LogException(TAG, ex);
					}
				}
				LoadView.doneRefresh();
			}

		}

	}

	/**
	 * Always returns 0; when not deferring, a runnable is posted only if at least one action
	 * matches.
	 */
	public synchronized int executeMatchingActions(String onOperation,
			List<RFObject> objectList) {
		// While a view is being parsed on the UI thread, matching actions are queued for
		// executeDeferredActions; another thread posts them, and they run after the parse.
		if (LoadView.inParseView() && Looper.myLooper() == Looper.getMainLooper()) {
			deferMatchingActions(onOperation);
		} else
		{
			ExecuteActionsRunnable runnable = new ExecuteActionsRunnable(this,
					onOperation, objectList);
			if (runnable.shouldRun())
				mActivity.runOnUiThread(runnable);
		}

		return (0);
	}

	/**
	 * An empty list does nothing; otherwise the same defer-or-post rule as executeMatchingActions
	 * applies, and the result is always 0.
	 */
	public synchronized int executeActions(List<RFAction> actionList,
			List<RFObject> objectList) {
		if (!actionList.isEmpty()) {
			if (LoadView.inParseView() && Looper.myLooper() == Looper.getMainLooper()) {
				deferActions(actionList);
			} else {
				mActivity.runOnUiThread(new ExecuteActionsRunnable(actionList,
						objectList));
			}
		}
		return (0);
	}

	public void deferActions(List<RFAction> actions) {
		if (mDeferredActionList == null)
			mDeferredActionList = new ArrayList<RFAction>();
		mDeferredActionList.addAll(actions);
	}

	public void deferAction(RFAction action) {
		if (mDeferredActionList == null)
			mDeferredActionList = new ArrayList<RFAction>();
		mDeferredActionList.add(action);
	}

	/**
	 * Calling this twice for the same operation queues the matching actions twice.
	 */
	public void deferMatchingActions(String onOperation) {
		Iterator<RFAction> iter = mActionList.iterator();
		while (iter.hasNext()) {
			RFAction action = iter.next();
			if (action.getOnOperation().equals(onOperation))
				deferAction(action);
		}
	}

	/**
	 * The queued list is handed to the runnable and the field is then cleared, so later deferrals
	 * start a new list instead of changing the batch already posted.
	 */
	public void executeDeferredActions(List<RFObject> objectList) {
		if (mDeferredActionList != null) {
			mActivity.runOnUiThread(new ExecuteActionsRunnable(
					mDeferredActionList, objectList));
		}
		mDeferredActionList = null;
	}

	public List<RFAction> getActions(String onOperation) {
		ArrayList<RFAction> filteredActionList = new ArrayList<RFAction>();
		Iterator<RFAction> iter = mActionList.iterator();
		while (iter.hasNext()) {
			RFAction action = iter.next();
			if (action.getOnOperation().equals(onOperation))
				filteredActionList.add(action);
		}

		return (filteredActionList);
	}

	/**
	 * Completely empties the action list.
	 */
	public void clearActions() {
		mActionList.clear();
	}

	/**
	 * Without an id, a class named a.b.Foo yields "Foo", so every object of that class without an
	 * id shares the same id in lookups.
	 */
	public String getId() {
		String name;
		if (mID != null) {
			name = mID;
		} else {
			name = getClass().getName();

			// Remove package prefix
			int ichDot = name.lastIndexOf('.');
			if (ichDot != -1)
				name = name.substring(ichDot + 1);
		}
		return (name);
	}

	/**
	 * An object counts as its own descendant; otherwise the check climbs mUpdateParent links until
	 * it finds the ancestor or a null parent.
	 */
	public boolean isDescendantOf(RFObject ancestor) {
		if (this == ancestor)
			return (true);
		if (this.getUpdateParent() == null)
			return (false);
		else
			return (this.getUpdateParent().isDescendantOf(ancestor));
	}

	/**
	 * Prefers a match that descends from parent; without one it returns the last match in the
	 * list, for example the fourth entry when entries one and four match and neither is under
	 * parent. This overload does not lock the list.
	 */
	public static RFObject findObjectById(RFObject parent, List<RFObject> list,
			String id) {
		RFObject candObject = null;
		Iterator<RFObject> iter = list.iterator();
		while (iter.hasNext()) {
			RFObject object = iter.next();
			if (object.getId() != null && object.getId().equals(id)) {
				candObject = object;
				if (candObject.isDescendantOf(parent))
					break;
			}
		}
		return (candObject);
	}

	/**
	 * Returns the first match in list order, under the list's lock.
	 */
	public static RFObject findObjectById(List<RFObject> objectList, String id) {
		synchronized (objectList) {
			Iterator<RFObject> iter = objectList.iterator();
			while (iter.hasNext()) {
				RFObject object = iter.next();
				if (object.getId() != null && object.getId().equals(id))
					return (object);
			}
			return (null);
		}
	}

	/**
	 * A null list logs an error and yields null; an id match is returned only if its class is
	 * parentClass or a subclass of it.
	 */
	public static RFObject findObjectById(List<RFObject> objectList, String id,
			Class<?> parentClass) {
		if (objectList != null) {
			synchronized (objectList) {
				Iterator<RFObject> iter = objectList.iterator();
				while (iter.hasNext()) {
					RFObject object = iter.next();
					if (object.getId() != null && object.getId().equals(id)) {
						if (parentClass.isAssignableFrom(object.getClass()))
							return (object);
					}
				}
				return (null);
			}
		} else {
			Log.e(TAG, "findObjectById id " + id + " not found");
			return (null);
		}
	}

	/**
	 * Never returns null; a null list or no match gives an empty list.
	 */
	public static List<RFObject> findObjectListById(List<RFObject> objectList,
			String id, Class<?> parentClass) {
		List<RFObject> resultList = new ArrayList<RFObject>();
		if (objectList != null) {
			synchronized (objectList) {
				Iterator<RFObject> iter = objectList.iterator();
				while (iter.hasNext()) {
					RFObject object = iter.next();
					if (object.getId() != null && object.getId().equals(id)) {
						if (parentClass.isAssignableFrom(object.getClass()))
							resultList.add(object);
					}
				}
			}
		} else {
			Log.e(TAG, "findObjectById id " + id + " not found");

		}
		return (resultList);
	}

	/**
	 * Unlike the overload above, this one locks the list directly, so the list must not be null.
	 */
	public static List<RFObject> findObjectListById(List<RFObject> objectList,
			String id) {
		List<RFObject> resultList = new ArrayList<RFObject>();
		synchronized (objectList) {
			Iterator<RFObject> iter = objectList.iterator();
			while (iter.hasNext()) {
				RFObject object = iter.next();
				if (object.getId() != null && object.getId().equals(id))
					resultList.add(object);
			}
			return (resultList);
		}
	}

	public List<TagValue> getTagValues() {
		return (mTagValues);
	}

	public void setTagValues(List<TagValue> tagValues) {
		// Defaults come first and the supplied values follow, so addTagValue, which searches from
		// the end, finds a supplied value before a default with the same tag.
		mTagValues = TagValue.copy(mDefaultTagValues);
		mTagValues.addAll(tagValues);
	}

	/**
	 * Sets the properties in the tagValue list.
	 */
	public void mergeTagValues(List<TagValue> tagValues) {
		Iterator<TagValue> iter = tagValues.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			addTagValue(tagValue);
		}
	}

	/**
	 * Returns true when an existing entry was overwritten and false when the new one was appended.
	 */
	public boolean addTagValue(TagValue newTagValue) {
		if (mTagValues == null)
			mTagValues = new ArrayList<TagValue>();
		// Scans from the end, so when several entries share a tag, the most recent one is the one
		// updated.
		for (int index = mTagValues.size() - 1; index >= 0; index--) {
			TagValue tagValue = mTagValues.get(index);
			if (newTagValue.matchTag(tagValue)) {
				tagValue.mValue = newTagValue.mValue;
				tagValue.mValueExpr = newTagValue.mValueExpr;
				tagValue.mCondition = newTagValue.mCondition;
				tagValue.mConditionExpr = newTagValue.mConditionExpr;
				tagValue.mtLandscape = newTagValue.mtLandscape;
				return (true);
			}
		}
		mTagValues.add(newTagValue);
		return (false);
	}

	/**
	 * Step through all the current tag values and see if the proposed new tag
	 * already exists as a property with a different value. If so, we update
	 * its value; otherwise the new tag is appended.
	 */
	public boolean addTagValueIfNotSet(TagValue newTagValue) {
		// Requires mTagValues to be loaded already, since it is iterated without a null check; on
		// a differing match only mValue is copied, not the expressions or conditions.
		Iterator<TagValue> iter = mTagValues.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			if (newTagValue.matchTag(tagValue)) {
				if (!newTagValue.match(tagValue)) {
					tagValue.mValue = newTagValue.mValue;
					return (false);
				}
			}
		}
		mTagValues.add(newTagValue);
		return (false);
	}

	public void addUpdateChild(RFObject object) {
		// contains uses equals, so a child already present is not added again and its parent link
		// is left unchanged.
		if (!mNotifyChildList.contains(object)) {
			mNotifyChildList.add(object);
			// A child added to a second parent keeps only the last parent as its back-link.
			object.mUpdateParent = this;
		}
	}

	public RFObject getChild(int index) {
		return (mNotifyChildList.get(index));
	}

	public int getNumChildren() {
		return (mNotifyChildList.size());
	}

	public RFObject getUpdateParent() {
		return (mUpdateParent);
	}

	public boolean autoExecute(List<TagValue> tagValues) {
		// The base version approves any list.
		return (true);
	}

	public boolean applyFunction(String tagNamePrefix, RFPropertiesImpl child,
			List<RFObject> objectList
			) throws RFActionException, RFShortcodeException, Exception {
		boolean handled = false;
		// Only the "raise-event" prefix is handled here; it fires this object's actions whose
		// operation equals the child's event-name, and returns false for any other prefix or a
		// missing name.
		if (tagNamePrefix.equals("raise-event")) {
			String eventName = child.getStringProperty("event-name", null);
			if (eventName == null) {
				Log.e(TAG, "applyFunction from " + this.getId()
						+ " has null event name");
			} else {
				executeMatchingActions(eventName, objectList);
				handled = true;
			}
		}
		return (handled);
	}

	/**
	 * Returns the form value of this object. The base implementation has none.
	 */
	public String getFormValue() {
		return (null);
	}

	/**
	 * Returns the default value associated with a widget. That is, it creates a
	 * pristine instance of the widget and asks it for the value.
	 * 
	 * @throws RFShortcodeException
	 */
	public String getDefault(String tagName) throws RFShortcodeException {
		// Builds a new widget with the same name through the factory and asks it for the tag, so
		// the value reflects the widget's default rather than this instance's settings; objects
		// that are not widgets return null.
		String value = null;
		String objectName = this.getName();
		if (this instanceof RFWidget) {
			RFWidget rfWidget = RFObjectFactory.createWidget(mActivity,
					objectName, true, mObjectList);
			TagValue tagValue = new TagValue(tagName, null);
			List<TagValue> tagValueList = new ArrayList<TagValue>();
			tagValueList.add(tagValue);
			rfWidget.getProperties(tagValueList);
			value = tagValue.mValue;
		} else {
			Log.e(TAG, "getDefault doesn't support datasources");
		}
		return (value);
	}

	/**
	 * Changes to widgets and data sources notify their dependent targets. This
	 * is virtual so that the descendants can implement their strategy for
	 * notification.
	 * 
	 * @throws RFShortcodeException
	 */
	public void updateDependentTargets(List<RFObject> objectList)
			throws XPathExpressionException, RFShortcodeException {
		// Children receive mID itself rather than getId(), and each one re-evaluates only the tag
		// values that reference that id.
		if (mNotifyChildList.size() > 0) {
			Iterator<RFObject> iter = mNotifyChildList.iterator();
			while (iter.hasNext()) {
				RFObject rfObject = iter.next();
				rfObject.update(true, true, objectList, mID);
			}
		}
	}

	/**
	 * Re-evaluates only those tag values of this object that reference the
	 * given id.
	 * 
	 * @throws RFShortcodeException
	 */
	public void update(boolean fAddShortcodes, boolean fExecute,
			List<RFObject> objectList, String id)
			throws RFShortcodeException {
		// When no tag value references the id, setProperties is skipped entirely.
		List<TagValue> filteredTagValueList = TagValue.filterTagValuesById(
				this.getTagValues(), id);
		if (!filteredTagValueList.isEmpty())
			setProperties(filteredTagValueList, fAddShortcodes, fExecute);
	}

	/**
	 * Re-evaluates all tag values of this object and applies them as
	 * properties.
	 * 
	 * @throws RFShortcodeException
	 */
	public void update(boolean fAddShortcodes, boolean fExecute,
			List<RFObject> objectList) throws RFShortcodeException {
		// Re-evaluates the full tag value list, including defaults merged in by setTagValues.
		setProperties(this.getTagValues(), fAddShortcodes, fExecute);
	}

	/**
	 * Returns true if the RFObject should be executed on load (i.e., it has
	 * side-effects.)
	 */
	public boolean executeOnLoad() {
		return (false);
	}

	/**
	 * Executes the object normally executed from the VML <view>
	 * 
	 * @throws Exception
	 */
	public abstract boolean execute(RFObject parent, List<RFObject> objectList)
			throws Exception;

	// The widget should implement this.
	public abstract RFWidget findParentUserWidget();

	public RFLayoutWidget findParentUserWidgetOrRoot() {
		// Both the user widget parent and the main widget are cast to RFLayoutWidget, so they must
		// be layout widgets.
		RFLayoutWidget rfParent = (RFLayoutWidget) findParentUserWidget();
		if (rfParent == null) {
			// No user widget parent, fall back to the main widget.
			Activity activity = this.getActivity();
			LoadView loadView = ((RFActivityInterface) activity).getLoadView();
			rfParent = (RFLayoutWidget) loadView.getMainWidget();
		}
		return (rfParent);
	}

	protected static HashMap<String, Integer> mIdTable = new HashMap<String, Integer>();

}
