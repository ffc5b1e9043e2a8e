/*
 * Shows a banner ad from the Google Ads SDK inside the widget's update parent. No view exists
 * after construction. setPropertiesInternal records the banner size and, once an ad unit id
 * arrives, creates an RFAdView, adds it to the parent's view group and loads a first ad. Measuring
 * and layout then use the chosen banner size converted from virtual to device coordinates. execute
 * loads a further ad only when that view exists.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.views.RFAdView;

import java.util.ArrayList;
import java.util.List;

public class RFAdWidget extends RFWidget {
    protected static final String TAG = "RFAdWidget";
    protected int mAdWidth = 320;
    protected int mAdHeight = 50;
    protected AdSize mAdSize = AdSize.BANNER;

    public RFAdWidget(Activity activity, boolean fAssignTagValues, String name, List<RFObject> objectList) {
        super(activity, name, objectList);
    }

    public void createView(Context context) {
        mView = null;
    }

    /**
     * Sets mAdWidth and mAdHeight as well as returning the SDK size, keeping the two in step; an
     * unrecognised string is logged and falls back to 320x50.
     */
    public AdSize propertyToAdSize(String value) {
        AdSize adSize;

        if (value.equals("320x50"))
        {
            mAdWidth = 320;
            mAdHeight = 50;
            adSize = AdSize.BANNER;
        }
        else if (value.equals("468x60"))
        {
            mAdWidth = 468;
            mAdHeight = 60;
            adSize = AdSize.IAB_BANNER;
        }
        else if (value.equals("728x90"))
        {
            mAdWidth = 728;
            mAdHeight = 90;
            adSize = AdSize.IAB_LEADERBOARD;
        }
        else if (value.equals("300x250"))
        {
            mAdWidth = 300;
            mAdHeight = 250;
            adSize = AdSize.IAB_MRECT;
        }
        else
        {
            android.util.Log.e (TAG, "incorrect ad size specified " + value + " using default of 320x50");
            mAdWidth = 320;
            mAdHeight = 50;
            adSize = AdSize.BANNER;
        }
        return adSize;
    }

    public List<TagValue> setPropertiesInternal(final List<TagValue> rfTagValueList, boolean fAddShortcodes, boolean fExecute)
            throws RFShortcodeException{
        String adUnitID = null;
        // evaluate shortcodes in the property values
        List<TagValue> tagValueList = TagValue.evaluateList(this, rfTagValueList, mObjectList);
        List<TagValue> ignoredTagValues = new ArrayList<TagValue> ();
        for (int iProp = 0; iProp< tagValueList.size(); iProp++) {
            TagValue tagValue = tagValueList.get(iProp);
            if (tagValue.mValue== null) {
                continue;
            }
            else if (tagValue.mTag.equals ("auto-collapse")) {
            }
            else  if (tagValue.mTag.equals ("network")) {
            }
            else if (tagValue.mTag.equals ("type")) {
            }
            else if (tagValue.mTag.equals ("admob-banner-size")) {
                mAdSize = propertyToAdSize (tagValue.mValue);
            }
            else if (tagValue.mTag.equals ("admob-unit-id")) {
                adUnitID = tagValue.mValue;
            }
            else {
                ignoredTagValues.add(tagValue);
            }
        }
        // now that ad size has been assigned, make the ad, if -unit-id is set
        if ((mView == null) && (adUnitID != null) && !adUnitID.equals("")){
            mView = new RFAdView(this, getActivity(), mAdSize, adUnitID);
            // now that ad is created, add it to container
            ViewGroup container = (ViewGroup) getUpdateParent().getView();
            container.addView(mView);
            RFAdView adView = (RFAdView) getView();
            AdRequest adRequest = new AdRequest();
            adView.loadAd(adRequest);
        }
        // Only the properties not handled above reach the base class, whose result is returned.
        return super.setPropertiesInternal(ignoredTagValues, fAddShortcodes, fExecute);
    }

    @Override
    public boolean executeOnLoad () {
        return true;
    }

    @Override
    public boolean autoExecute (List<TagValue> tagValues) {
        return true;
    }

    @Override
    // only requests an ad once the view has been created
    public boolean execute(RFObject rfObjectRequesting, List<RFObject> objectList) throws Exception {
        // need to always make sure view exists
        if (mView != null) {
            RFAdView adView = (RFAdView) getView();
            AdRequest adRequest = new AdRequest();
            // Unlike the first request made in setPropertiesInternal, this one registers a test
            // device before loading.
            adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
            adView.loadAd(adRequest);
            return true;
        }
        return false;
    }

    public CGSize getPreferredSizeForLayoutSize(CGSize size)
    {
        // Measures the ad at its device size but returns the virtual banner size, whatever size
        // was passed in; e.g. the 320x50 banner is measured widthToDevice(320) pixels wide.
        int deviceAdWidth = (int) CGSize.widthToDevice (mAdWidth);
        int deviceAdHeight = (int) CGSize.heightToDevice (mAdHeight);

        // OR-ing EXACTLY with the pixel count forms an exact measure spec, the same bits
        // makeMeasureSpec gives for a size that fits the size field.
        int widthSpec = View.MeasureSpec.EXACTLY | deviceAdWidth;
        int heightSpec = View.MeasureSpec.EXACTLY | deviceAdHeight;
        mView.measure (widthSpec, heightSpec);

        return new CGSize((float)mAdWidth,(float) mAdHeight);
    }

    //////////////////////////////////////
    // Apply the current frame to the view used in drawing
    //
    //////////////////////////////////////
    @Override
    public void applyLayout() {
        // Nothing happens without a view or when no layout is pending.
        if ((getView() == null) || (!fNeedsLayout)) {
            return;
        }
        CGRect frame = mFrame.sizeToDevice();
        Log.d("RFAdWidget", "applyLayout virtual " + getId() + " " + mFrame.toString());
        Log.d("RFAdWidget", "applyLayout device " + getId() + " " + frame.toString());

        // convert the device frame to integer positions
        int rightDeviceX = (int) (frame.origin.x + frame.size.width);
        int bottomDeviceY = (int) (frame.origin.y + frame.size.height);

        getView().layout((int) frame.origin.x, (int) frame.origin.y, rightDeviceX, bottomDeviceY);
    }
}
