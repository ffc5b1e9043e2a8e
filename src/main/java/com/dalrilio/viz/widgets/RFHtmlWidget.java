package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFHtmlView;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays HTML content, or a page loaded from a URL, in a WebView control
 * 
 * Settings:
 * - html-content
 * - base-path
 * - url
 * - auto-format
 * - allow-user-zoom
 * - open-links-externally
 */
public class RFHtmlWidget extends RFWidget {

    protected final String TAG = "RFHtmlWidget";

    protected final String PDF_EXTENSION = ".pdf";
    /**
     * Prefix put in front of a URL ending in ".pdf" so the document is shown through an online
     * viewer page. The PDF's URL is appended as is, without encoding.
     */
    protected final String PDF_VIEWER = "http://docs.google.com/gview?embedded=true&url=";

    protected String mBasePath = null;
    protected boolean mfNavigateExternal = false;
    protected String mLastUserFollowedLink = null;
    protected String mHTMLContent = null;
    protected boolean mfAutoFormat = true;

    /**
     * @param activity
     * @param fAssignTagValues
     * @param strId
     * @param objectList
     */
    public RFHtmlWidget(Activity activity, boolean fAssignTagValues, String strId, List<RFObject>objectList) {
        // When fAssignTagValues is false no view is built here. createView must then run before
        // setPropertiesInternal or willScroll, because both cast mView.
        super(activity, strId, objectList);
        if (fAssignTagValues)
            createView(activity);
    }

    /* (non-Javadoc)
     * @see com.dalrilio.viz.widgets.RFWidget#createView(android.content.Context)
     */
    @Override
    public void createView(Context context) {
        // A new view replaces mView. Its viewport settings come from mfAutoFormat as it stands at
        // this moment, which is true unless auto-format was already applied.
        mView = new RFHtmlView(this, context);

        RFHtmlView wv = (RFHtmlView)mView;
        wv.setBackgroundColor(Color.WHITE);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setUseWideViewPort(mfAutoFormat);    // Helps with loading of PDFs
        wv.getSettings().setLoadWithOverviewMode(mfAutoFormat);    // Helps with loading of PDFs

        // Supply webview client methods to handle navigation events
        ((RFHtmlView)mView).setWebViewClient(new WebViewClient() {

            /**
             * Log load failures
             */
            @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "WebView Error: " + description);
            }

            /**
             * Override super to compute scroll bars when finished loading
             * * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // Examine the page content, to determine whether it should have overflow/scroll characteristics
                refreshAncestorList(null);
                // Ancestors are refreshed and the view redrawn before "load-finished" fires, so
                // its actions run after the scroll state is recomputed.
                view.invalidate();

                // Handle the load-finished event fired when the page finishes loading
                executeMatchingActions("load-finished", mObjectList);
            }

            /**
             * Override super (does nothing by default)
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fires "load-started" event, handle it
                executeMatchingActions("load-started", mObjectList);
            }

            /**
             * Override super (does nothing by default)
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean fReturn = false; // By default we do NOT navigate externally as a result of a link

                // Fires "user-followed-link" event and handle it
                mLastUserFollowedLink = url;
                // The link is stored before the event fires, so actions can read it through the
                // "last-user-followed-link" property.
                executeMatchingActions("user-followed-link", mObjectList);

                // Optionally, we still navigate externally (doing it this way, caller doesn't have to handle the navigation)
                if (mfNavigateExternal)
                {
                    // The "user-followed-link" actions have already run by now. They still run
                    // when the link is then handed to another app.
                    try {
                        view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                        // Returning true stops the WebView from loading the link itself.
                        fReturn = true; // When handled here, we don't let the WebView do anything with the operation
                    }
                    catch (ActivityNotFoundException ex) {
                        // No app takes the link, so the WebView does with it what it would do anyway
                    }
                }

                // Returning false means we let the WebView do whatever it would do with the operation
                return fReturn;
            }
        });
    }


    /**
     * Apply the properties to the underlying view       
     */
    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> listTagValues, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {

        // Only tags the superclass leaves unhandled reach the loop below.
        List<TagValue> listFilteredResults = super.setPropertiesInternal(listTagValues, fAddShortcodes, fExecute);

        // Filter one more time
        boolean fContentLoad = false;
        boolean fAutoFormatChanged = false;
        boolean fAutoFormat = true;

        WebView webView = (WebView)mView;
        List<TagValue> listUnprocessedResults = new ArrayList<TagValue>();
        for (int ii = 0; ii < listFilteredResults.size(); ii++) {
            TagValue tvPair = listFilteredResults.get(ii);

            // A null value is skipped, so it never clears a setting that was applied earlier.
            if (tvPair.mValue == null)
                continue;

            if (tvPair.mTag.equals("auto-format")) {
                // Only the wide-viewport setting follows the new value here. Load-with-overview
                // mode keeps the value it was given in createView.
                mfAutoFormat = Utility.getBoolean(tvPair.mValue);
                webView.getSettings().setUseWideViewPort(mfAutoFormat);
            }
            else if (tvPair.mTag.equals("stylesheet")) {
                // Stylesheets are not applied
            }
            else if (tvPair.mTag.equals("html-content")) {
                // Loading waits until the loop ends, so a base-path in the same batch applies
                // whichever order the two tags arrive in.
                mHTMLContent = tvPair.mValue;
                fContentLoad = true;
            }
            else if (tvPair.mTag.equals("base-path")) {
                // Setting base-path alone reloads nothing. It is used by the next html-content
                // load.
                mBasePath = tvPair.mValue;
            }
            else if (tvPair.mTag.equals("allow-user-zoom")) {
                boolean fEnabled = Utility.getBoolean(tvPair.mValue);
                webView.getSettings().setBuiltInZoomControls(fEnabled);
            }
            else if (tvPair.mTag.equals("auto-format")) {
                fAutoFormat = Utility.getBoolean(tvPair.mValue);
                if (fAutoFormat == mfAutoFormat)
                    fAutoFormatChanged = true;
                else
                    fAutoFormatChanged = false;
            }
            else if (tvPair.mTag.equals("url")) {
                // Initialize the webview
                String strUrl = tvPair.mValue;
                // The check compares the raw setting value, while a PDF is loaded under the viewer
                // URL. Setting the same ".pdf" URL again therefore loads it again.
                String strCurrentURL = webView.getUrl();

                // Skip reloading the page that is already shown
                if (strCurrentURL == null || !strCurrentURL.equals(strUrl)) {

                    // To load PDF, convert it to google pdf viewer case
                    if (strUrl.endsWith(PDF_EXTENSION))
                        strUrl = PDF_VIEWER + strUrl;

                    // Load the webpage, or google import of PDF
                    webView.loadUrl(strUrl);
                }
            }
            else if (tvPair.mTag.equals("open-links-externally")) {
                // This only affects links followed after it is set.
                mfNavigateExternal = Utility.getBoolean(tvPair.mValue);
            }
        }


        if (fAutoFormatChanged) {
            webView.getSettings().setLoadWithOverviewMode(fAutoFormat);    // Helps with loading of PDFs
        }

        if (fContentLoad) {
            // Add html, body tags if necessary
            String strContent;
            // Content that already has the wrapper is used as is. Otherwise "<p>Hi</p>" becomes
            // "<html><body><p>Hi</p></html></body>".
            if (StringUtil.hasSoftHeaderAndTrailer(mHTMLContent, "<html><body>", "</html></body>"))
                strContent = mHTMLContent;
            else
                strContent = "<html><body>" + mHTMLContent + "</html></body>";

            // Load the HTML
            String mimeType = "text/html";
            String encoding = "UTF-8"; 
            // Relative paths in the content resolve against mBasePath. The history URL is passed
            // as null.
            if (mBasePath != null) {
                // Load with baseURL so that relative path specs are resolved against it
                webView.loadDataWithBaseURL(mBasePath, strContent, mimeType, encoding, null);
            }
            else {
                // Load without a base (assume paths all absolute); loadData would take the content
                // as a URL, cut at a '#' and with its '%' sequences decoded
                webView.loadDataWithBaseURL(null, strContent, mimeType, encoding, null);
            }
        }

        // Nothing is ever added to this list, so every tag the superclass left over counts as
        // consumed here, including unknown ones.
        return listUnprocessedResults;
    }

    /**
     * Return values applicable to this subclass
     */
    @Override
    public List<TagValue> getPropertiesInternal(List<TagValue> listTagValues) {

        // "last-user-followed-link" is filled in place on the superclass's TagValue and left out
        // of the returned list. It stays null until a link has been followed.
        List<TagValue> listFilteredResults = super.getPropertiesInternal(listTagValues);

        // Filter one more time
        List<TagValue> listUnprocessedResults = new ArrayList<TagValue>();
        for (int ii = 0; ii < listFilteredResults.size(); ii++) {
            TagValue tvPair = listFilteredResults.get(ii);
            if (tvPair.mTag.equals("last-user-followed-link")) {
                tvPair.mValue = mLastUserFollowedLink;
            }
            else {
                listUnprocessedResults.add(tvPair);
            }
        }

        // Return list of member-references that we could not process locally
        return listUnprocessedResults;
    }

    /**
     * Return whether the view can scroll by the given deltas
     */
    @Override
    public boolean willScroll(int x, int y) {
        RFHtmlView wv = (RFHtmlView)mView;
        int xScroll = wv.getScrollX();
        int yScroll = wv.getScrollY();
        // This is false only at a corner. With scroll (0,0) and deltas (-4,-2) it returns false.
        // With (-4,2) it returns true, because y >= 0.
        return
        // Not at the document's starting edge with the gesture moving further toward it
        (xScroll != 0 || x >= 0 || yScroll != 0 || y >= 0)
        &&
        // There is content left to scroll to, or the gesture moves toward the starting edge
        (wv.getMeasuredWidth() + xScroll < wv.getContentsWidth() || x <= 0 ||
        wv.getMeasuredHeight() + yScroll < wv.getContentsHeight() || y <= 0);

    }

    //------------------------------------  Size margin stuff ------------------------------------------
    @Override
    public CGSize getPreferredSizeForLayoutSize(CGSize cgLayout) {
        // Keep the padding on the container level
        CGSize cgUpperLeftPadding = new CGSize(layoutInfo.leftPadding, layoutInfo.topPadding);
        cgUpperLeftPadding = cgUpperLeftPadding.sizeToDevice();
        CGSize cgLowerRightPadding = new CGSize(layoutInfo.rightPadding, layoutInfo.bottomPadding);
        cgLowerRightPadding = cgLowerRightPadding.sizeToDevice();
        // Padding is set before measuring, so the measured size includes it.
        mView.setPadding((int)cgUpperLeftPadding.width, (int)cgUpperLeftPadding.height, (int)cgLowerRightPadding.width, (int)cgLowerRightPadding.height);

        // Ask the underlying view for its size, constrained to the requested size where one is given
        CGSize cgLayoutPixels = cgLayout.sizeToDevice();                        // Convert to android device (pixel-based) coordinates
        int widthSpec;
        // A layout size of 0 means unconstrained. MeasureSpec.UNSPECIFIED is 0, so the spec is
        // just the pixel size. A 320-pixel exact width gives EXACTLY | 320.
        if (cgLayout.width == 0)
            widthSpec = MeasureSpec.UNSPECIFIED | ((int)cgLayoutPixels.width);
        else
            widthSpec = MeasureSpec.EXACTLY | ((int)cgLayoutPixels.width);
        int heightSpec;
        if (cgLayout.height == 0)
            heightSpec = MeasureSpec.UNSPECIFIED | ((int)cgLayoutPixels.height);
        else
            heightSpec = MeasureSpec.EXACTLY | ((int)cgLayoutPixels.height);
        mView.measure(widthSpec, heightSpec);
        Log.d(TAG, "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() + ")");
        // The measured size is in pixels. It is converted back to layout units below.
        CGSize cgPreferredSize = new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight()); 

        // Convert back from device coordinates
        cgPreferredSize = cgPreferredSize.sizeFromDevice();

        return cgPreferredSize;
    }   

    @Override
    public void setFrame(CGRect cgFrame) {
        // Set the frame per the policy of the superclass
        super.setFrame(cgFrame);
    }

    @Override
    public void applyLayout() {
        super.applyLayout();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalrilio.viz.widgets.RFWidget#handlesEvents()
     */
    @Override
    public boolean handlesEvents() {
        return true;
    }

}
