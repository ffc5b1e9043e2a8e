package com.dalrilio.viz.actions;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//- Base class for actions

/**
 * RFAction Base class for all actions
 */
@SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "RawUseOfParameterizedType"})
public abstract class RFAction {

    protected static final String TAG = "RFAction";
    //if a conditional exists on the action, that must evaluate true for action to fire
    protected ShortcodeExpr mConditionExpr = null;

    //string representation of the conditional
    protected String mCondition = null;

    //properties of the action, loaded after evaluating tag values on execution
    protected RFPropertiesImpl mProperties = new RFPropertiesImpl();

    //values - special properties that hold a value for the object when referenced, kept separate from the other properties
    protected RFPropertiesImpl mValues = new RFPropertiesImpl();

    // event to trigger action e.g. "OnLoad"
    protected String mOnOperation;
    //child objects of this action
    protected List<RFObject> mChildList;
    protected boolean mfExecuted;
    //-- maintain a list of name/values associated with action
    protected List<TagValue> mTagValues;

    // A null conditional leaves mConditionExpr null, so the action fires on every execute. A
    // condition that fails to parse makes construction fail with an RFActionException that carries
    // only the parse message.
    public RFAction(String onOperation, String conditional) throws RFActionException {
        mOnOperation = onOperation;
        mChildList = new ArrayList<RFObject>();
        if (conditional != null) {
            //check if this is for us by parsing the condition statement
            mCondition = conditional;
            try {
                mConditionExpr = ShortcodeExpr.parseCondition(conditional);
            }
            catch (RFShortcodeException rfsex) {
                throw new RFActionException(rfsex.getMessage());
            }
        }
    }

    public String toString() {
        return mCondition != null ? (mOnOperation + " if " + mCondition + " properties: " + mTagValues.toString()) : (mOnOperation + " properties: " + mTagValues.toString());
    }

    public List<TagValue> getTagValues() {
        return mTagValues;
    }

    public void setTagValues(List<TagValue> value) {
        mTagValues = value;
    }

    public String getOnOperation() {
        return mOnOperation;
    }

    public String getConditional() {
        return mCondition;
    }

    public RFPropertiesImpl getProperties() {
        return mProperties;
    }

    public RFPropertiesImpl getValues() {
        return mValues;
    }

    public List<RFObject> getChildList() {
        return mChildList;
    }

    public void addChild(RFObject rfObject) {
        mChildList.add(rfObject);
    }

    //- return a property from the values array
    public String getValueProperty(String propertyName) {
        return mValues.getStringProperty(propertyName, null);
    }

    // Reads mProperties, which execute fills, so this returns null before the first firing. The
    // precedence is id, then widget-id, then datasource-id.
    public String getId() {
        //- get id from an action
        String id = mProperties.getStringProperty("id", null);
        if (id == null) {
            id = mProperties.getStringProperty("widget-id", null);
        }
        if (id == null) {
            id = mProperties.getStringProperty("datasource-id", null);
        }
        return id;
    }

    // An action with no id refers to nothing and passes. Otherwise some object in objectList must
    // have an equal non-null id; the object's type is not checked here.
    public boolean verifyReferences(List<RFObject> objectList) {
        //returns true if the action has valid references, returns false otherwise
        String id = getId();
        boolean res = true;
        if (id != null) {
            // Locks the list so it cannot change mid-scan. verifyAllActions already holds this
            // lock, and re-entering it is fine because Java monitors are reentrant.
            synchronized (objectList) {
                res = false;
                for (RFObject obj : objectList) {
                    if (obj.getId() != null && obj.getId().equals(id)) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    // Stops at the first failing action, logs it and returns false. An empty list, or objects with
    // no actions, return true.
    public static boolean verifyAllActions(final List<RFObject> objectList) {
        // return true if all the actions have valid references, return false otherwise
        synchronized (objectList) {
            for (RFObject obj : objectList) {
                List<RFAction> actionList = obj.getActions();
                for (RFAction action : actionList) {
                    if (!action.verifyReferences(objectList)) {
                        Log.e(TAG, "failed to verify action from object " + obj.getId() + " " + action.toString());
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public abstract String getName();

    //-- evaluate the tag values against the object and store them as values or properties
    public void setProperties(RFObject rfObject, List<TagValue> tagValueList, List<RFObject> objectList) throws RFShortcodeException {

        // Only tags that evaluate successfully and whose condition is absent or true are stored.
        // Value tags go to mValues under their value property name, and all others go to
        // mProperties keyed by tag. A later tag with the same key overwrites an earlier one.
        for (TagValue tagValue : tagValueList) {
            if (tagValue.tryEvaluate(rfObject, objectList)) {
                if (tagValue.mCondition == null || Utility.getBoolean(tagValue.mCondition)) {
                    if (tagValue.isValueTag()) {
                        String propName = tagValue.getValuePropName();
                        mValues.setStringProperty(propName, tagValue.mValue);
                    }
                    else {
                        mProperties.setStringProperty(tagValue.mTag, tagValue.mValue);
                    }
                }
            }
        }
    }


    //given a data provider list, populate the target for this action
    public RFObject getDatasourceTarget(RFObject rfObject, RFObject target, List<RFObject> objectList) throws RFActionException, RFShortcodeException {
        // Unlike getId, these properties are evaluated against rfObject and objectList here. If
        // both datasource-id and id are set, id wins because it is looked up last. With neither
        // set, the target passed in is returned unchanged.
        String datasourceID = getProperties().getStringProperty("datasource-id", rfObject, objectList, null);

        mValues.toTagValues();

        if (datasourceID != null) {
            target = RFObject.findObjectById(objectList, datasourceID, RFDataProvider.class);
            if (target == null) {
                throw new RFActionException("RFFunctionAction failed trying to find widget ID " + datasourceID);
            }
        }
        String id = getProperties().getStringProperty("id", rfObject, objectList, null);
        if (id != null) {
            target = RFObject.findObjectById(objectList, id);
            if (target == null) {
                throw new RFActionException("RFModifyAction failed trying to find ID " + id);
            }
        }
        return target;
    }


    //given a data provider list,widget list or id list etc., populate the target for this action
    public List<RFObject> getTargetList(RFObject rfObject, RFObject target, List<RFObject> objectList) throws RFActionException, RFShortcodeException {

        return getTargetList(rfObject, target, getProperties(), objectList);
    }


    // When rfObject is not inside a user widget, the same list instance comes back unfiltered.
    // Otherwise only candidates in that same user widget, or in none, are kept, so same-id objects
    // in other user widgets are dropped.
    public static List<RFObject> filterByParentUserWidget(RFObject rfObject, List<RFObject>listTarget) {

        RFWidget rfUserWidget = rfObject.findParentUserWidget();
        if (rfUserWidget != null) {
            List<RFObject> filteredListTarget = new ArrayList<RFObject>();
            for (RFObject rfCandObject : listTarget) {
                RFWidget rfCandUserWidget = rfCandObject.findParentUserWidget();

                //we want to filter our objects out of a diff user widget, so limit to null (e.g. a datasource) and candidates that match the widget
                if (rfCandUserWidget == null || rfCandUserWidget == rfUserWidget) {
                    filteredListTarget.add(rfCandObject);
                }

            }
            listTarget = filteredListTarget;
        }
        return listTarget;
    }
    //given a data provider list,widget list or id list etc., populate the target for this action
    public static List<RFObject> getTargetList(RFObject rfObject, RFObject target, RFPropertiesImpl properties, List<RFObject> objectList) throws RFActionException, RFShortcodeException {

        List<RFObject> listTarget  = new ArrayList<RFObject>();

        String datasourceID = properties.getStringProperty("datasource-id", rfObject, objectList, null);
        if (datasourceID != null) {
            listTarget = RFObject.findObjectListById(objectList, datasourceID, RFDataProvider.class);
            if (listTarget.isEmpty()) {
                throw new RFActionException("getTargetList failed trying to find widget ID " + datasourceID );
            }
            listTarget = filterByParentUserWidget(rfObject, listTarget);
        }
        else {
            String widgetID = properties.getStringProperty("widget-id", rfObject, objectList, null);
            if (widgetID != null) {
                if (widgetID.equals("user-widget")) {
                    //u-widgeting
                    RFWidget widget = ((RFWidget)rfObject).findParentUserWidget();

                    if (widget == null) {
                        throw new RFActionException("RFFunctionAction failed trying to find widget ID " + widgetID + " from " + rfObject.getId());
                    }
                    listTarget.add(widget);
                }
                else {
                    listTarget = RFObject.findObjectListById(objectList, widgetID, RFWidget.class);
                    if (listTarget.isEmpty()) {
                        throw new RFActionException("getTargetList failed trying to find widget ID " + widgetID);
                    }
                    listTarget = filterByParentUserWidget(rfObject, listTarget);
                }
            }
            else {
                String id = properties.getStringProperty("id", rfObject, objectList, null);
                if (id != null) {
                    if (id.equals("user-widget")) {
                        //u-widgeting
                        RFWidget widget = ((RFWidget)rfObject).findParentUserWidget();

                        if (widget == null) {
                            throw new RFActionException("RFFunctionAction failed trying to find widget ID " + id + " from " + rfObject.getId());
                        }
                        listTarget.add(widget);
                    }
                    else {
                        listTarget = RFObject.findObjectListById(objectList, id);
                        if (listTarget.isEmpty()) {
                            throw new RFActionException("getTargetList failed trying to find ID " + id);
                        }
                        listTarget = filterByParentUserWidget(rfObject, listTarget);
                    }
                }
            }
        }
        return listTarget;
    }

    /**
     * Utility method to get target for an action
     *
     * @param rfObject object the action is run on
     * @param target not used as a default; null is returned if no id property is set
     * @param props properties holding the target ids
     * @param objectList objects to search
     * @return the target found, or null
     * @throws RFActionException if a referenced target can't be found
     */
    public static RFObject getTarget(RFObject rfObject, RFObject target, RFPropertiesImpl props, List<RFObject> objectList) throws RFActionException, RFShortcodeException {

        target = null;
        String datasourceID = props.getStringProperty("datasource-id", rfObject, objectList, null);
        if (datasourceID != null) {
            target = RFObject.findObjectById(objectList, datasourceID, RFDataProvider.class);
            if (target == null) {
                throw new RFActionException("RFFunctionAction failed trying to find data source ID " + datasourceID);
            }
        }
        // Unlike getTargetList, all three keys are checked in turn, and each later match replaces
        // the earlier one, so id beats widget-id and widget-id beats datasource-id. Every key that
        // is set must still resolve, or this throws.
        String widgetID = props.getStringProperty("widget-id", rfObject, objectList, null);
        if (widgetID != null) {
            if (widgetID.equals("user-widget")) {
                //u-widgeting
                target = rfObject.findParentUserWidget();
                if (target == null) {
                    throw new RFActionException("RFFunctionAction failed trying to find widget ID " + widgetID + " from " + rfObject.getId());
                }
                // Returns at once, so an id property is never consulted after widget-id
                // "user-widget".
                return target;
            }
            else {
                target = RFObject.findObjectById(objectList, widgetID, RFWidget.class);
                if (target == null) {
                    throw new RFActionException("RFFunctionAction failed trying to find widget ID " + widgetID);
                }
            }
        }
        String id = props.getStringProperty("id", rfObject, objectList, null);
        if (id != null) {
            if (id.equals("user-widget")) {
                //u-widgeting
                target = rfObject.findParentUserWidget();
                if (target == null) {
                    throw new RFActionException("RFFunctionAction failed trying to find widget ID " + id + " from " + rfObject.getId());
                }
            }
            else {
                target = RFObject.findObjectById(objectList, id);
                if (target == null) {
                    throw new RFActionException("RFModifyAction failed trying to find ID " + id);
                }
            }
        }
        return target;
    }

    public RFObject getTarget(RFObject rfObject, RFObject target, List<RFObject> objectList) throws RFActionException, RFShortcodeException {
        return getTarget(rfObject, target, getProperties(), objectList);
    }

    //-- execute the action, return true if it was fired, false if it was not (condition not met)
    public boolean execute(RFObject rfObject, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception {

        //only fire if condition is met
        if (mConditionExpr != null) {
            // A false condition returns before anything is cleared, so properties and values from
            // the last firing stay readable.
            boolean res;
            try {
                String result = mConditionExpr.eval(rfObject, objectList);
                res = Utility.getBoolean(result);
            }
            catch (RFShortcodeException rfsex) {
                // The original shortcode exception is not chained; only its message survives.
                throw new RFActionException(rfsex.getMessage());
            }
            if (!res) {
                return false;
            }
        }

        //evaluate the shortcodes into tagproperties
        List<TagValue> tagValueList = getTagValues();

        // Cached tag results are cleared and both property sets emptied before re-evaluating.
        // Without this, keys set on an earlier run but not produced now would carry over into this
        // one.
        TagValue.clear(tagValueList);

        //clear properties
        mProperties.clear();
        mValues.clear();

        setProperties(rfObject, tagValueList, objectList);

        Log.d(TAG, "calling action " + tagValueList);

        // True means the condition held and properties and values now reflect this firing.
        return true;
    }
}
