package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.SetPropertyRunnable;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.WidgetOnTouchListener;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

/**
 * Base class of widgets in an RFModule
 * 
 * Derives from RFObject so we can get event handlers
 */
public class RFWidget extends RFObject {
	
	protected static final String TAG2 = "RFLayoutRules";
	protected static final String TAG = "RFWidget";
	
    //NOTE: Be sure to update the copy() method if you add instance data
	protected CGRect mPreviousFrame;
	protected View			mView; //Android UI view

	protected RFWidget		mTemporaryParent = null;	//mutable parent, XML parent is in properties
	protected int			mTemporaryChildIndex = -1;
	
	protected boolean mUsed = false;
	
	protected OnTouchListener mOnTouchListener = null;
	
	protected int				mBackgroundColor = Color.TRANSPARENT;
	protected int				mBorderColor = Color.TRANSPARENT;
	protected int				mBorderWidth = 0;
	protected int				mBorderRadius = 0;
	protected boolean			mVisible = true;
	/**
	 * Alpha 0..255, derived from the 0.0..1.0 "alpha" property.
	 */
	protected int				mAlpha = 255;
	
	protected boolean			mfFirstDraw = true; //track when our drawing code is called for the first time
	protected boolean 			mPropertiesSet = false; // only true after setPropertiesInternal called
	
	protected String 			mLayoutType = "relative";
	public boolean 			mNotifyParentOfLayoutChanges = true;
	
	protected String mHorizontalAlignment = "left";  //"left", "centeredhorizontally", "right"
	protected String mVerticalAlignment = "top";      //"top", "centeredvertically", "bottom"

	protected boolean mEnabled = true;
	
	protected boolean mfAllowLandscapeOrientation = true;
	protected boolean mfAllowPortraitOrientation = true;

	protected List<RFWidget> mChildList = null;

	//used in caching	
	protected String mBackgroundImageName = null;
	
	protected String mArea = null;		//header, footer, etc specifier

	protected boolean mfCancelDownload = false;
	protected boolean mfUserWidget = false;  //true if this subtree of the module came from an rfUserWidget tag

	protected CGRect mBounds;
	protected CGRect mFrame;
	
	/**
	 * Set for every widget whose frame must be re-applied. applyLayout skips widgets where it is
	 * false.
	 */
	public boolean fNeedsLayout;
	public boolean fChildrenNeedLayout;
	
	public RFSettings settings;
	public RFLayoutInfo layoutInfo;
	
	/**
	 * Creates the internal widget structure without creating a view
	 * @param name the name of this widget
	 * @param dataSourceList a list of data sources
	 */
	public RFWidget(Activity activity, String name, List<RFObject> dataSourceList) {
		
		super(activity, name, dataSourceList);
		settings = new RFSettings(this);
		layoutInfo = new RFLayoutInfo(this);
		
		//set some reasonable defaults
		mBounds = new CGRect(0,0,100,100);
		mFrame = new CGRect(0,0,100,100);
		mVisible = true;
		// These defaults exist only for this constructor. The view-creating constructor does not
		// add them.
		mDefaultTagValues.add(new TagValue("visible", "YES"));
		mDefaultTagValues.add(new TagValue("alpha", "1.0"));

		//mView is not created in this constructor, but we can still set the border width
		if (Config.getLayoutDebugging()) {
			mBorderWidth = 1;
		}
		fNeedsLayout = true;
	}

	/**
	 * Creates a default view for this widget as well as internal widget structure
	 * @param name the name of this widget
	 * @param dataSourceList a list of data sources
	 */
	public RFWidget(Activity activity , boolean fAssignTagValues, String name , List<RFObject> dataSourceList) {
		super (activity, name, dataSourceList);
		// The view is created before settings and layoutInfo. Any code run while creating the view
		// cannot rely on them.
		if (fAssignTagValues) {
			//this is very important - create a view BEFORE modifying the
			//properties of this widget (otherwise, the properties set will
			//have no effect on the object unless they are acted upon later
			createView(activity);
		}
		settings = new RFSettings(this);
		layoutInfo = new RFLayoutInfo(this);
		
		//set some reasonable defaults
		mBounds = new CGRect(0,0,100,100);
		mFrame = new CGRect(0,0,100,100);
		mVisible = true;
		
		//the border width is set whether or not a view was created
		if (Config.getLayoutDebugging()) {
			mBorderWidth = 1;
		}
	}
	
	
	/**
	 * Resets padding, colors, border, visibility, alpha, background image and layout settings to their defaults.
	 */
	public void init() {
        layoutInfo.leftPadding = 0;
        layoutInfo.topPadding = 0;
        layoutInfo.rightPadding = 0;
        layoutInfo.bottomPadding = 0;
        mBackgroundColor = Color.TRANSPARENT;
        mBorderColor = Color.TRANSPARENT;
        mBorderWidth = 0;
        mBorderRadius = 0;
        mVisible = true;
        mAlpha = 255;
        // This uses the current view's background. Without a view only the fields are reset.
        applyAlphaToView(1.0f);
        if (mView != null) {
        	mView.setBackgroundColor(mBackgroundColor);
        }
        // The bitmap is released only when a background image name was set.
        if (mBackgroundImageName != null) {
        	mBackgroundImageName = null;
        	recycleThisBitmap();
        }
        mHorizontalAlignment = "left";
        mVerticalAlignment = "top";
        mLayoutType = "relative";
	}

	/**
	 * @return true if this widget can affect the bounds of other widgets under
	 *         the same parent
	 */
	public boolean mayAffectSiblings() {
		// This is true only for a relative-layout widget that can push its parent's bounds.
		return layoutInfo.canPushBoundsOfParent() && layoutInfo.isRelative();
	}

	//set the layout flag to f, while marking any ancestors whose size may have been affected by this change
	public synchronized void setLayoutFlagResize(boolean f) {
		setLayoutFlagResize(f, null);
	}
	
	public synchronized void setLayoutFlagResize(boolean f, List<TagValue> valueList) {
		// An ancestor is dirtied only when this widget can change size under a relative layout, or
		// when the new values include a layout tag. Otherwise only this subtree is marked.
		if ((doesResize() && layoutInfo.isRelative()) ||
			(valueList != null && TagValue.findAny(RFConstants.LAYOUT_TAGS, valueList) != null)) {
				
			RFWidget parent = getUpdateParent();
			if (parent == null) {
				setLayoutFlag(f);	
			} else {
				//we were called inside of setTagValues and may not be a child yet
				//so we will mark the topmost ancestor that may affect siblings with dirty flags
				RFWidget child = this;
				//walk up ancestry to find highest level that can be affected by size changes of this child
				//stop at top if child has no parent
				while (parent != null && parent.doesResize() && child.mayAffectSiblings()) {
					// Climb while the parent itself resizes and the current child can push its
					// parent's bounds. The first parent that stops the climb is the one marked.
					child = parent;
					parent = parent.getUpdateParent();
				}
				// If the climb passed the root, the topmost widget reached is marked instead.
				if (parent != null) {
					parent.setLayoutFlag(f);
				} else {
					child.setLayoutFlag(f);
				}
			}
		} else {
			setLayoutFlag(f);
		}
	}
	
	/**
	 * recursively sets the layout flags on this widget and its children
	 * 
	 * @param f
	 *            true means need layout, false means does not need layout
	 */
	public synchronized void setLayoutFlag(boolean f) {
		fNeedsLayout = f;
		// Only containers recurse; their subwidgets get the same flag.
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer) this;
			for (RFWidget rfChild : container.getSubwidgets()) {
				rfChild.setLayoutFlag(f);
			}
		}
		return;
	}
	
	//set the child layout flag
	//
	public synchronized boolean setChildLayoutFlag() {
		this.fChildrenNeedLayout = false;
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer) this;
			for (RFWidget rfChild : container.getSubwidgets()) {
				// The recursive call comes first, so every descendant's flag is recomputed even
				// after one child has already set this container's flag.
				if (rfChild.setChildLayoutFlag() || rfChild.fNeedsLayout) {
					this.fChildrenNeedLayout = true;
				}
			}
			// A container reports only what its descendants need; its own fNeedsLayout does not
			// count here.
			return this.fChildrenNeedLayout;
		} else {
			return fNeedsLayout;
		}
	}
	
	//clear the child layout flags recursively
	//
	public synchronized void clearChildLayoutFlag() {
		// This clears only the child flags; fNeedsLayout is left as it is.
		fChildrenNeedLayout = false;
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer) this;
			for (RFWidget rfChild : container.getSubwidgets()) {
				rfChild.clearChildLayoutFlag();
			}
		}
	}
	
	@Override
	public void setDownloadPrefix(String prefix) {
		// The prefix reaches every widget in mChildList.
		mDownloadPrefix = prefix;
		if (mChildList != null) {
			for (RFWidget child : mChildList) {
				child.setDownloadPrefix(prefix);
			}
		}
	}
	
	/**
	 * Create a view for this widget
	 * 
	 * @param context
	 *            the device specific context
	 */

	public void createView(Context context) {
		mView = new RFView(this, context);
	}

	/**
	 * Set the view for this widget
	 * 
	 * @param v
	 *            the view of the associated widget
	 */
	public void setView(View v) {
		this.mView = v;
	}

	/**
	 * Get the view for this widget
	 * 
	 * (if the view has been freed, we may return null)
	 * 
	 * @return the view of the associated widget
	 */
	public View getView() {
		return mView;
	}
	
	public void setParentButNotChild(RFWidget parent) {
		// The parent's child list is not changed, so the parent does not see this widget.
		mTemporaryParent = parent;
	}
	
	public void setParent(RFWidget parent) {
		// parent must be non-null. This widget is appended to the parent's child list with no
		// duplicate check.
		mTemporaryParent = parent; //mutable parent
		parent.addChild(this);
	}

	public void addChild(RFWidget child) {
		if (mChildList == null) {
			mChildList = new ArrayList<RFWidget>();
		}
		mChildList.add(child);
	}
	
	public void removeChild(RFWidget child) {
		if (mChildList != null) {
			mChildList.remove(child);
		}
	}
	
	
	public void setArea(String area) {
		mArea = area;
	}
	
	public String getArea() {
		return mArea;
	}
	
	public void setUserWidget(boolean f) {
		mfUserWidget = f;
	}
	
	public boolean getUserWidget() {
		return mfUserWidget;
	}
	
	//returns this widget if it is a user widget, otherwise the closest ancestor that is one (or null)
	@Override
	public RFWidget findParentUserWidget() {
		// This widget is returned if it is a user widget itself. null means no ancestor is one.
		RFWidget widget = this;
		while (widget != null) {
			if (widget.getUserWidget()) {
				break;
			}
			widget = widget.mTemporaryParent;
		}
		return widget;
	}
	
	public void addChildren(List<RFWidget> childList, String area) {
		for (RFWidget child: childList) {
			child.setParent(this);
			child.setArea(area);
		}
	}

	public void setChildIndex(int index) {
		mTemporaryChildIndex = index;
	}
	
	public int getChildIndex() {
		return mTemporaryChildIndex;
	}
	
	
	public boolean getUsed() {
		return mUsed;
	}
	
	public void setUsed(boolean f) {
		mUsed = f;
	}

	@Override
	public int getNumChildren() {
		// Children are counted from the view hierarchy, not from mChildList.
		if (mView instanceof ViewGroup) {
			return ((ViewGroup) mView).getChildCount();
		}
		return 0;
	}

	public RFWidget getChildWidget(int index) {
		// mView must be a ViewGroup and the child view an RFWidgetHolder, or a ClassCastException
		// is thrown.
		View childView = ((ViewGroup) mView).getChildAt(index);
		return ((RFWidgetHolder) childView).getWidget();
	}

	public int getAlpha() {
		return mAlpha;
	}

	public int getBorderWidth() {
		// Layout debugging overrides the width with 1 and the color with red or blue by
		// visibility.
		if (Config.getLayoutDebugging()) {
			return 1;
		} else {
			return mBorderWidth;
		}
	}
	
	public int getBorderRadius() {
		return mBorderRadius;
	}

	public int getBorderColor() {
		// mView must be non-null while layout debugging is on.
		if (Config.getLayoutDebugging()) {
			if (mView.getVisibility() == View.VISIBLE) {
				return Color.RED;
			} else {
				return Color.BLUE;
			}
		}
		return mBorderColor;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	@Override
	public RFWidget getUpdateParent() {
		return mTemporaryParent;
	}
	
	public CGRect getBounds() {
		return mBounds;
	}
	
	public boolean allowLandscapeOrientation() {
		return mfAllowLandscapeOrientation;
	}
	
	public boolean allowPortraitOrientation() {
		return mfAllowPortraitOrientation;
	}
	
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> props) {
		
		// Recognized tags are filled in place in props; only the tags not recognized are returned.
		List<TagValue> unprocessedList = new ArrayList<TagValue>();
        
		//look in the properties for the 'id' tag
		for (int iProp = 0; iProp < props.size(); iProp++) {
			TagValue tv = props.get(iProp);
			if (tv.mTag.equals("id")) {
				//set it
				tv.mValue = mID;
			} else if (tv.mTag.equals("widget-id")) {
				//set it
				tv.mValue = mID;
			} else if (tv.mTag.equals("visible")) {
				if (mView.getVisibility() == View.VISIBLE) {
					tv.mValue = "YES";
				} else {
					tv.mValue = "NO";
				}
			} else if (tv.mTag.equals("enabled")) {
				boolean fEnabled = mView.isEnabled();
				tv.mValue = Utility.toYesNo(fEnabled);
			} else if (tv.mTag.equals("padding")) {
				// "padding" and "margin" report the left side only.
				tv.mValue = Integer.toString(getIntegerProperty("left-padding",0));
			} else if (tv.mTag.equals("left-padding")) {
				tv.mValue = Integer.toString(getIntegerProperty("left-padding",0));
			} else if (tv.mTag.equals("right-padding")) {
				tv.mValue = Integer.toString(getIntegerProperty("right-padding",0));
			} else if (tv.mTag.equals("top-padding")) {
				tv.mValue = Integer.toString(getIntegerProperty("top-padding",0));
			} else if (tv.mTag.equals("bottom-padding")) {
				tv.mValue = Integer.toString(getIntegerProperty("bottom-padding",0));
			} else if (tv.mTag.equals("margin")) {
				tv.mValue = Integer.toString(layoutInfo.leftMargin);
			} else if (tv.mTag.equals("left-margin")) {
				tv.mValue = Integer.toString(layoutInfo.leftMargin);
			} else if (tv.mTag.equals("top-margin")) {
				tv.mValue = Integer.toString(layoutInfo.topMargin);
			} else if (tv.mTag.equals("right-margin")) {					
				tv.mValue = Integer.toString(layoutInfo.rightMargin);
			} else if (tv.mTag.equals("bottom-margin")) {
				tv.mValue = Integer.toString(layoutInfo.bottomMargin);
			} else if (tv.mTag.equals("vertical-alignment")) {
				tv.mValue = this.mVerticalAlignment;
			} else if (tv.mTag.equals("horizontal-alignment")) {
				tv.mValue = this.mHorizontalAlignment;
			} else if (tv.mTag.equals("include-in-parent-autosize")) {
				boolean fInclude = getBooleanProperty("include-in-parent-autosize", true);
				tv.mValue = fInclude ? "YES" : "NO";
			} else if (tv.mTag.equals("alpha")) {
				// mAlpha is 0..255, so reading it back may not give the value that was set: alpha
				// 0.5 is stored as 127 and reported as 127/255 = 0.498.
				tv.mValue = Float.toString(((float) mAlpha / 255));
			} else if (tv.mTag.equals("background-color")) {
				tv.mValue = Utility.toColorHexValue(mBackgroundColor);
			} else if (tv.mTag.equals("border-color")) {
				tv.mValue = Utility.toColorHexValue(mBorderColor);
			} else if (tv.mTag.equals("background-image")) {
				tv.mValue = mBackgroundImageName;
			} else if (tv.mTag.equals("layout-type")) {
				// An unrecognized layout type leaves the tag's value unchanged.
				if (mLayoutType.equals("relative")) {
					tv.mValue = "relative";
				} else if (mLayoutType.equals("float")) {
					tv.mValue = "float";
				} else if (mLayoutType.equals("absolute")) {
					tv.mValue = "absolute";
				}
			} else if (tv.mTag.equals("top-position")) {
				tv.mValue = Float.toString(layoutInfo.topPosition);
				if (TagValue.isPercent("top-position",mTagValues)) {
					tv.mValue += "%";
				}
			} else if (tv.mTag.equals("left-position")) {
				tv.mValue = Float.toString(layoutInfo.leftPosition);
				if (TagValue.isPercent("left-position",mTagValues)) {
					tv.mValue += "%";
				}
			} else if (tv.mTag.equals("width")) {
				tv.mValue = Float.toString(layoutInfo.width);
				if (TagValue.isPercent("width", mTagValues)) {
					tv.mValue += "%";
				}
			} else if (tv.mTag.equals("height")) {
				tv.mValue= Float.toString(layoutInfo.height);
				if (TagValue.isPercent("height", mTagValues)) {
						tv.mValue += "%";
				}
			} else if (tv.mTag.equals("actual-height")) {
				// The actual-* tags report the last frame applied, not the requested size.
				tv.mValue = Float.toString(mFrame.size.height);
			} else if (tv.mTag.equals("actual-width")) {
				tv.mValue = Float.toString(mFrame.size.width);
			} else if (tv.mTag.equals("actual-top-position")) {
				tv.mValue = Float.toString(mFrame.origin.y);
			} else if (tv.mTag.equals("actual-left-position")) {
				tv.mValue = Float.toString(mFrame.origin.x);
			} else if (tv.mTag.equals("fill-remaining-height")) {
				tv.mValue = Utility.toYesNo(layoutInfo.fillRemainingHeight);
			} else if (tv.mTag.equals("fill-remaining-width")) {
				tv.mValue = Utility.toYesNo(layoutInfo.fillRemainingWidth);
			} else if (tv.mTag.equals("allow-landscape-orientation")) {
				tv.mValue = Utility.toYesNo(mfAllowLandscapeOrientation);
			} else if (tv.mTag.equals("allow-portrait-orientation")) {
				tv.mValue =  Utility.toYesNo(mfAllowPortraitOrientation);
			} else {
				unprocessedList.add(tv);
			}
		}
		return unprocessedList;
	}

	public boolean isHidden() {
		return !mVisible;
	}

	public boolean isAbsolutePositioned() {
		// Float layout counts as absolute here.
		TagValue tv = TagValue.find("layout-type", getTagValues());
		if (tv != null && (tv.mValue.equals("absolute") || tv.mValue.equals("float"))) {
			return true;
		}
		return false;
	}

	public boolean isFloatPositioned() {
		TagValue tv = TagValue.find("layout-type", getTagValues());
		if (tv != null) {
			return tv.mValue.equals("float");
		}
		return false;
	}

	public boolean isRelativePositioned() {
		TagValue tv = TagValue.find("layout-type", getTagValues());
		if (tv != null) {
			return tv.mValue.equals("relative");
		}
		// With no layout-type tag a widget is relative. An unknown value is neither relative nor
		// float.
		return true; //default
	}
	
	//return unexpanded shortcodes
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> props, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		
		List<TagValue> shortcodes = super.setPropertiesInternal(props, fAddShortcodes, fExecute);
		List<TagValue> unprocessedPropertyTagValues;
		
		// Setting this allows executeAppearedHandlers to fire on the next draw.
		mPropertiesSet = true;  //for now - actual check could involve seeing if the values changed

		//look in the properties for the 'id' tag
		boolean fScroll = false;
		// The current scroll offsets are captured first, so a tag that sets only one axis keeps
		// the other axis where it was.
		int scrollX = 0;
		int scrollY = 0;
		if (mView != null) {
			scrollX = mView.getScrollX();
			scrollY = mView.getScrollY();
		}
		// The id is applied in its own pass before the view check, so it is set even when no view
		// exists yet.
		for (int iProp = 0; iProp < shortcodes.size(); iProp++) {
			TagValue tv = shortcodes.get(iProp);

			//looking for the id without brackets
			if (tv.mTag.equals("id")) {
				//set the ID, both at the object level and for the view
				setId(tv.mValue);
				mID = tv.mValue;
			}
		}
		if (hasView()) {
			// Padding starts from the current values, so a side with no tag keeps its padding.
			// Tags are applied in list order: a later "padding" overwrites earlier side tags, and
			// later side tags override "padding".
			int leftPadding = layoutInfo.getLeftPadding();
			int topPadding = layoutInfo.getTopPadding();
			int rightPadding = layoutInfo.getRightPadding();
			int bottomPadding = layoutInfo.getBottomPadding();

			unprocessedPropertyTagValues = new ArrayList<TagValue>();
			for (int iProp = 0; iProp < shortcodes.size(); iProp++) {

				TagValue tv = shortcodes.get(iProp);
				
				//ensure that we have a tag and a value
				if (tv.mValue == null) {
					// Tags with a null value are skipped and are not returned as unprocessed
					// either.
					continue;
				}

				if (tv.mTag.equals("title")) {
					//set it
					this.setStringProperty( "title", tv.mValue);
				} else if (tv.mTag.equals("icon")) {
					this.setStringProperty( "icon", tv.mValue);
				} else if (tv.mTag.equals("visible")) {
					mVisible = Utility.getBoolean(tv.mValue);
					applyVisibility(mView, mVisible);
				} else if (tv.mTag.equals("enabled")) {
					mEnabled = Utility.getBoolean(tv.mValue);
					setEnabled(mEnabled);
					// height, width and position can be percentages of the parent viewgroup
				} else if (tv.mTag.equals("height")) {
					layoutInfo.height = Utility.getPercentageValue(tv.mValue);
				} else if (tv.mTag.equals("width")) {
					layoutInfo.width = Utility.getPercentageValue(tv.mValue);
				} else if (tv.mTag.equals("top-position")) {
					layoutInfo.topPosition = Utility.getPercentageValue(tv.mValue);
				} else if (tv.mTag.equals("left-position")) {
					layoutInfo.leftPosition = Utility.getPercentageValue(tv.mValue);
				} else if (tv.mTag.equals("padding")) {
					int padding = Utility.getHorizontalValue(tv.mValue);
					leftPadding = padding;
					topPadding = padding;
					rightPadding = padding;
					bottomPadding = padding;
				} else if (tv.mTag.equals("left-padding")) {
					leftPadding = Utility.getHorizontalValue(tv.mValue);
				} else if (tv.mTag.equals("right-padding")) {
					rightPadding = Utility.getHorizontalValue(tv.mValue);
				} else if (tv.mTag.equals("top-padding")) {
					topPadding = Utility.getVerticalValue(tv.mValue);
				} else if (tv.mTag.equals("bottom-padding")) {
					bottomPadding = Utility.getVerticalValue(tv.mValue);
				} else if (tv.mTag.equals("left-margin")) {
					layoutInfo.leftMargin = Utility.getHorizontalValue(tv.mValue);
				} else if (tv.mTag.equals("top-margin")) {
					layoutInfo.topMargin = Utility.getVerticalValue(tv.mValue);
				} else if (tv.mTag.equals("right-margin")) {
					layoutInfo.rightMargin = Utility.getHorizontalValue(tv.mValue);
				} else if (tv.mTag.equals("bottom-margin")) {
					layoutInfo.bottomMargin = Utility.getVerticalValue(tv.mValue);
				} else if (tv.mTag.equals("vertical-alignment")) {
					mVerticalAlignment = tv.mValue;
				} else if (tv.mTag.equals("horizontal-alignment")) {
					mHorizontalAlignment = tv.mValue;
				} else if (tv.mTag.equals("fill-remaining-width")) {
					layoutInfo.fillRemainingWidth = Utility.getBoolean(tv.mValue);
				} else if (tv.mTag.equals("fill-remaining-height")) {
					layoutInfo.fillRemainingHeight = Utility.getBoolean(tv.mValue);
				} else if (tv.mTag.equals("alpha")) {
					float alpha = Float.parseFloat(tv.mValue);
					mAlpha = applyAlphaToView(alpha);
				} else if (tv.mTag.equals("background-color")) {
					mBackgroundColor = Utility.getColorHexValue(tv.mValue);
					applyBackgroundColor(mBackgroundColor);
				} else if (tv.mTag.equals("background-image")) {
					// The image is reloaded only when its name changes. The old bitmap is released
					// before the new load begins.
					if (mBackgroundImageName == null || mBackgroundImageName.equals(tv.mValue) == false) {
						recycleThisBitmap();
						mBackgroundImageName = tv.mValue;
						grabBackgroundBitmap(this, tv.mValue);
					}
				} else if (tv.mTag.equals("border-color")) {
					mBorderColor = Utility.getColorHexValue(tv.mValue);
				} else if (tv.mTag.equals("border-width")) {
					// Fractional widths are truncated: "2.7" gives 2. A non-numeric value throws
					// NumberFormatException, as it also does for alpha and the scroll offsets.
					mBorderWidth = (int) Float.parseFloat(tv.mValue);
				} else if (tv.mTag.equals("border-radius")) {
					mBorderRadius = (int) Float.parseFloat(tv.mValue);
				} else if (tv.mTag.equals("layout-type")) {
					mLayoutType = tv.mValue;		
				} else if (tv.mTag.equals("vertical-scroll-offset")) {
					scrollY = Integer.parseInt(tv.mValue);
					fScroll = true;
				} else if (tv.mTag.equals("horizontal-scroll-offset")) {
					scrollX = Integer.parseInt(tv.mValue);
					fScroll = true;
				} else if (tv.mTag.equals("allow-landscape-orientation")) {
					mfAllowLandscapeOrientation = Utility.getBoolean(tv.mValue);
				} else if (tv.mTag.equals("allow-portrait-orientation")) {
					mfAllowPortraitOrientation =  Utility.getBoolean(tv.mValue);
				} else {
					unprocessedPropertyTagValues.add(tv);
				}
			}
			
			if (hasView()) {
				layoutInfo.leftPadding = leftPadding;
				layoutInfo.topPadding = topPadding;
				layoutInfo.rightPadding = rightPadding;
				layoutInfo.bottomPadding = bottomPadding;
			}
		
			// scrollTo runs only if a scroll-offset tag was present. Otherwise the view's scroll
			// is not touched.
			if (fScroll && hasView()) {
				//restore #of pixels scrolled to scroll position
				mView.scrollTo(scrollX, scrollY);
			}

			// when the size of a widget gets set
			// the bounds also need to be updated
			// NOTE - right now it is always set to the origin
			mBounds = mFrame.shift(-mFrame.origin.x, -mFrame.origin.y);
		} else {
			// Without a view, none of these properties are applied, and every expanded tag value
			// goes back to the caller unprocessed.
			unprocessedPropertyTagValues = shortcodes;
		}
		return unprocessedPropertyTagValues;
	}
	
	public void applyVisibility(View view, boolean fVisible) {
		// Hidden uses GONE, so the view takes no layout space, unlike alpha 0, which uses
		// INVISIBLE.
		if (fVisible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public void setEnabled(boolean fEnabled) {
		mView.setEnabled(fEnabled);
	}
	
	public void applyBackgroundColor(int color) {
		mView.setBackgroundColor(color);
	}
	
	public int applyAlphaToView (float fAlpha) {
		return applyAlphaToView(getView(), fAlpha);
	}

	public static int applyAlphaToView(View view, float fAlpha) {
		
		// 0.5 gives (int)127.5 = 127; 1.0 gives 255; 0 gives 0.
		int alpha = (int) (255.0f * fAlpha);
		
		
		//set the alpha in the view's background - doesn't invalidate the background rendering (good!)
		if (view != null) { 
			Drawable background = view.getBackground();
			if (background != null) {
				background.setAlpha(alpha);
			}
			
			//on some forms of animation (slow animation with surface view)
			//alpha 0 appears to have no visual effect, but the widget does
			//not appear to the user 
			if (fAlpha == 0) {
				// Alpha 0 also makes the view INVISIBLE, so it keeps its layout space but is not
				// drawn.
				view.setVisibility(View.INVISIBLE);  //force the widget to disappear completely
				int viz = view.getVisibility();
				Log.d(TAG, "set alpha visibility = " + viz);
			} else if (view.getVisibility() != View.GONE) {
				// A nonzero alpha brings back only a view that is not GONE, so a widget hidden
				// through "visible" stays hidden.
				view.setVisibility(View.VISIBLE); //don't undelete what we've deleted?
			}
		}
		return alpha;
	}
	
	public RFLayoutInfo getLayoutInfo() {
		return this.layoutInfo;
	}
	
	public CGRect getFrame(CGRect parentRect) {
		float left;
		if (TagValue.isPercent("left-position",mTagValues)) { 
			// A percentage is taken of the parent's size: parent width 320 with left-position 25%
			// gives 80.
			left = (parentRect.size.width * layoutInfo.leftPosition) / 100;
		} else {
			left = layoutInfo.leftPosition;
		}
	
		float top;
		if (TagValue.isPercent("top-position",mTagValues)) { 
			top = (parentRect.size.height * layoutInfo.topPosition) / 100;
		} else {
			top = layoutInfo.topPosition;
		}
	
		float width;
		if (TagValue.isPercent("width",mTagValues)) {
			width = (parentRect.size.width * layoutInfo.width) / 100;
		} else {
			width = layoutInfo.width;
		}
		
		float height;
		if (TagValue.isPercent("height",mTagValues)) {
			height = (parentRect.size.height * layoutInfo.height) / 100;
		} else {
			height = layoutInfo.height;
		}
		
		return new CGRect(left, top, width, height);
	}
	
	public boolean hasView() {
		return mView != null;
	}
	
	public void setLayoutParams(LayoutParams params) {
		mView.setLayoutParams(params);
	}
	
	public void refreshAncestorList(List<TagValue> valueList) {
		RFWidget startRefreshWidget = getSizedAncestor();
		startRefreshWidget.refresh(this);
	}
	
	//refresh this widget (call sequence latches onto getSizedAncestor in order to avoid unnecessary layout work)
	//
	public void refresh(RFWidget widget) {
		long start = System.currentTimeMillis();
		// Any widget may start the refresh: a plain one with no parent, or one directly under a
		// repeater, is its own sized ancestor.
		CGRect bounds = CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget(this,new CGRect(getFrame())));
		
		// a layout is running, as in LoadView.layoutImmediate, so that a repeater laying out its
		// rows on the way does not clear the layout flags of the widgets still to be placed
		boolean fWasInLayout = LoadView.inLayout();
		LoadView.setInLayout(true);
		//recursive layout
		setLayoutFlagResize(true);
		// Order matters: flags are set, child flags derived, the contents laid out, and only then
		// are the frames pushed to the views.
		setChildLayoutFlag();
		layoutWidgetContentsInRect(bounds);
		long end = System.currentTimeMillis();
		Log.d(LoadView.TAG_TIME, "refresh layout time = " + (end-start) + " msec");

		//line up frames to correspond to the layout that has taken place above
		start = System.currentTimeMillis();
		applyLayout();
		LoadView.setInLayout(fWasInLayout);
		end = System.currentTimeMillis();
		Log.d(LoadView.TAG_TIME, "refresh apply layout time = " + (end-start) + " msec");
	}
	
	//refresh this widget
	//
	public boolean addToRefreshList() {
		return addToRefreshList(null);
	}
	
	//refresh this widget
	//decides when this is to be done based on the occurrence (or not) of externally-initiated simultaneous actions
	//
	public boolean addToRefreshList(List<TagValue> valueList) {

		// While actions are refreshing, the widget is only registered with LoadView so the refresh
		// happens later. Otherwise it refreshes now. The result is always true.
		if (LoadView.getActionRefreshCount() == 0) {
			refreshAncestorList(valueList);
		} else {
			LoadView.setTopLevelRefreshWidget(this, valueList);
		}
		return true;
	}

	
	public void refreshProperties() {
		//clear out the tag values which are set to automatic from the properties, 
		//and go through them again to ensure that they can be reevaluated
		List<TagValue> tvList = getTagValues();
		// Values are cleared first so their shortcodes are expanded again. fExecute false keeps
		// actions from running on this pass.
		TagValue.clear(tvList);

		//pass in fExecute to ensure that we do not execute actions that are being activated for the first time
		setProperties(tvList, true, false); 
	}
	
	@Override
	public boolean autoExecute(List<TagValue> propertiesToCheck) {
		//the base class does not auto execute, sub classes may auto execute if
		//one of their properties is inside the range of the set of properties to check
		return false;
	}

	//don't need to do anything with the parent, it will be informed that its children are resizable
	@Override
	public boolean execute(RFObject callerObject, List<RFObject> dataSourceList) throws Exception {
		if (LoadView.getActionRefreshCount() == 0) {
			refreshAncestorList(null);
		} else {
			LoadView.setTopLevelRefreshWidget(this, null);
		}			
		return true;
	}
	
	
	@Override
	public void update(boolean fAddShortcodes, boolean fExecute, List<RFObject> dataSourceList, String childID) throws RFShortcodeException {
		
		List<TagValue> filteredPropertiesList = TagValue.filterTagValuesById(getTagValues(), childID);
		// Nothing is posted when no properties match childID.
		if (!filteredPropertiesList.isEmpty()) {
			mActivity.runOnUiThread(new SetPropertyRunnable(this, this, filteredPropertiesList, dataSourceList));
		}
	}

	@Override
	public void update (boolean fAddShortcodes, boolean fExecute, List<RFObject> dataSourceList) throws RFShortcodeException {
		//NOTE: This plants SetPropertyRunnable messages on the main queue
		
		//the update parent is this widget, and the list of properties to expand
		//is the list of properties of this widget
		mActivity.runOnUiThread(new SetPropertyRunnable(this, this, getTagValues(), dataSourceList));
	}
	
	public boolean doesResize() {
		boolean fDoesResize = true;
		RFWidget parent = getUpdateParent();  //mutable
		// Children of a repeater never resize, and neither does a widget that has both width and
		// height tags.
		if (parent != null && parent instanceof RFRepeaterWidget == true) {
			//widgets directly under a repeater do not resize
			fDoesResize = false;
		} else {
			String[] resize = {"width", "height"};
			if (TagValue.findAll(resize, getTagValues()) == true) {
				fDoesResize = false;
			}
		}
		return fDoesResize;
	}
	
	//walks up the ancestry (stopping at repeaters) to find the widget from which a refresh should start
	public RFWidget getSizedAncestor() {
		RFWidget parent = getUpdateParent();
		
		String[] resize = {"width", "height"};

		RFWidget lastSizedAncestor = this;
		while (parent != null) {
			if (parent instanceof RFRepeaterWidget) {
				break;
			}
			// The widget just passed is included as the start of the refresh. A repeater ends the
			// walk before it is included.
			lastSizedAncestor = parent;
			
			//stop at the first ancestor with fixed width and height, or if this widget cannot affect its siblings
			if (TagValue.findAll(resize, parent.getTagValues()) == true || mayAffectSiblings() == false) {
				// The sibling test is made on this widget, not the parent, so when it fails the
				// walk stops at the direct parent.
				break;
			}
			parent = parent.getUpdateParent();
		}
		return lastSizedAncestor;
	}
	
	
	/**
	 * Determines whether or not this object is the child of a replicatable data widget
	 * @return
	 */
	public boolean isRepeaterChild() {
		
		boolean fRepeaterChild = false;
		RFWidget parent = getUpdateParent();
		while (parent != null) {
			if (parent instanceof RFListDataWidget) {
				fRepeaterChild = true;
				break;
			}
			parent = parent.getUpdateParent();
		}
		
		return fRepeaterChild;
	}
	
	//returns true if 'this' is the given ancestor or one of its descendants
	public boolean isDescendantOf(RFWidget ancestor) {
		// A widget counts as its own descendant.
		if (this == ancestor) {
			return true;
		}
		return (getUpdateParent() == null) ? false: getUpdateParent().isDescendantOf(ancestor);
	}

	public boolean isVirtualContainer() {
		return false;
	}
	
	protected void grabBackgroundBitmap(RFWidget widget, String fileName) {
		View view = widget.getView();
		// The cancel flag is cleared so an earlier cancel does not block this load.
		mfCancelDownload = false;
		
		// Sources are tried in order: device resource, absolute URI, embedded asset by plain name,
		// then a download URL built from the name.
		if (Utility.isDeviceResource(fileName)) {

			String embeddedName = Utility.getDeviceResourceName(fileName);
			getImageFromEmbeddedAsset (view, embeddedName);

		} else if (Uri.parse(fileName).isAbsolute()) {
			//download from the web - used for a "panel" view that is defined locally but whose content (background image)
			//is from the internet
			Bitmap bm = Config.getBitmapCache().getBitmap(mActivity, fileName);
			// A cache hit is applied at once. A miss is fetched asynchronously and applied by
			// SetBackgroundHandler.
			if (bm != null) {
				RFImageWidget.addBitmapToCount(bm, fileName);
				BitmapDrawable bd = new BitmapDrawable(bm);
				view.setBackgroundDrawable(bd);
			} else {
				BackgroundHandler bg = new BackgroundHandler(new SetBackgroundHandler(view));
				WebService.makeRequest(fileName, bg);
			}
		} else if (getImageFromEmbeddedAsset(view, fileName) == false) {
			
			//download it from the internet
			String imagePath = LoadView.getDownloadUrl(widget, fileName);
			Bitmap bm = Config.getBitmapCache().getBitmap(mActivity, imagePath);
			if (bm != null) {
				RFImageWidget.addBitmapToCount(bm, imagePath);
				BitmapDrawable bd = new BitmapDrawable(bm);
				view.setBackgroundDrawable(bd);
			} else {
				BackgroundHandler bg = new BackgroundHandler(new SetBackgroundHandler(view));
				WebService.makeRequest(imagePath, bg); 
			}
		}
	}

	public boolean getImageFromEmbeddedAsset(View view, String embeddedName) {
		boolean fFound = false;
		Bitmap bitmap = null;
		AssetManager am = view.getContext().getAssets();
		InputStream is = null;
		try {
			is = am.open(embeddedName);

			bitmap = BitmapFactory.decodeStream(is);
			// Each bitmap used as a background is counted, which recycleThisBitmap reverses.
			RFImageWidget.addBitmapToCount(bitmap, embeddedName);
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			view.setBackgroundDrawable(bd);
			fFound = true;
		} catch (IOException e) {
		} finally {
			// If open failed, is is still null. Any exception from this close is swallowed, and
			// the method returns false.
			try {
				is.close();
			} catch (Exception e) {}
		}
		return fFound;
	}
	
    /**
     * Network callback that decodes a downloaded image, caches it and sets it as the view background
     */
    protected class SetBackgroundHandler extends Handler {

	    private static final int BITMAP_INCREMENT_SIZE = 4096;

	    protected View mView = null;
	    
	    public SetBackgroundHandler(View imageView) {
	        mView = imageView;
	    }
	    
	    public SetBackgroundHandler (Looper l, View imageView) {
	    	super (l);
	    	mView = imageView;
	    }

		@Override
		public void handleMessage(Message msg) {

			//the request completed successfully, so we can now make a
			//callback to display the resulting bitmap
			if (msg.what == 0) {
				
				// mfCancelDownload is checked here before decoding and again in
				// SetBackgroundRunnable on the UI thread, because a cancel can arrive after the
				// decode but before the background is applied.
				if (mfCancelDownload == false) {

					WebRequest request = (WebRequest) msg.obj;
					Bitmap bm;
					FileOutputStream fos = null;
					CacheInputStream cis = null;
					try {
						InputStream is = request.getInputStream();
						fos = Config.getBitmapCache().addStream(request.getURL());
						cis = new CacheInputStream(is, fos);
						// The response is read through a CacheInputStream, so its bytes are
						// written to the bitmap cache entry while they are decoded. The decode is
						// sized to the view's current measured width and height.
						bm = RFImageWidget.decodeStream(cis, mView.getMeasuredWidth(), mView.getMeasuredHeight());
						if (bm != null) {
							//bm may be null if there was a problem with encoding
							
							RFImageWidget.addBitmapToCount(bm, request.getURL());
							// The view is changed only through runOnUiThread, so the background is
							// set on the UI thread whichever looper delivers this message.
							mActivity.runOnUiThread(new SetBackgroundRunnable(mView, bm));
						}
					} catch (Exception e) {
						// Any exception from reading, caching or decoding is reported to LoadView
						// as memory pressure before it is logged.
						LoadView.onLowMemory(mActivity);
						Utility.LogException(TAG, e);
					} finally {
						try {
							cis.close();
							fos.close();
						} catch (Exception e) {}
					}
				}
			}
		}
    }
    
	public OnTouchListener getOnTouchListener() {
		return this.mOnTouchListener;
	}
	
	
	public void setOnTouchListener (OnTouchListener listener) {
		this.mOnTouchListener = listener;
		if (mView != null) {
			mView.setOnTouchListener(mOnTouchListener);
		}
	}

	public String getVerticalAlignment() {
		return mVerticalAlignment;
	}

	public String getHorizontalAlignment() {
		return mHorizontalAlignment;
	}

	public void setHidden(boolean f) {
		if (mView == null) {
			Log.e(TAG, "WTF?");
		}
		// With alpha 0 the visibility is left unchanged, so the INVISIBLE state set by
		// applyAlphaToView is kept. mView must be non-null.
		if (mAlpha != 0) {
			mView.setVisibility(f ? View.GONE : View.VISIBLE);
		}
	}
	
	/*
     * NOTE: Wrapping the actions handlers with a check for the existence of a view is taken care of
     * in the executeMatchingActions method, so no need to check for it here
     */
    public void executeAppearedHandlers() {
		// This fires once, and only after properties have been set at least once. Draws before
		// that do not use up the first-draw flag.
		if (mfFirstDraw && mPropertiesSet) {
			mfFirstDraw = false;
			executeMatchingActions("appeared", mObjectList);
		}		
    }
    
    public CGSize getPreferredSizeForLayoutSize(CGSize size) {

    	// mView must exist here. The log records the id, but the padding and measure calls below
    	// still need the view.
    	if (mView == null) {
    		Log.d(TAG, "calling preferredSizeForLayoutSize on a non-existent view " + getId());
    	}
    	
    	//set the padding for the view - can do this no matter what
        CGSize ulPadding = new CGSize (layoutInfo.leftPadding, layoutInfo.topPadding);
        CGSize ulPaddingDevice = ulPadding.sizeToDevice();
        CGSize lrPadding = new CGSize(layoutInfo.rightPadding, layoutInfo.bottomPadding);
        CGSize lrPaddingDevice = lrPadding.sizeToDevice();
        mView.setPadding((int)ulPaddingDevice.width, (int)ulPaddingDevice.height, (int)lrPaddingDevice.width, (int)lrPaddingDevice.height);
       
                
        //get the size of the view - checks its internal rendering state
        int w = View.MeasureSpec.UNSPECIFIED;
        int h = View.MeasureSpec.UNSPECIFIED;

        CGSize requestedScreenSize = size.sizeToDevice();
        
        // MeasureSpec.UNSPECIFIED is zero, so a 0 request gives an unspecified spec and a nonzero
        // one becomes an AT_MOST cap. The mode sits in the top two bits, so OR-ing the size in
        // only works while the size fits below them.
        if (size.width == 0.0) {
            //no width constraint
        	w |= (int) requestedScreenSize.width;
        } else {
        	w |= View.MeasureSpec.AT_MOST;
        	w |= (int) requestedScreenSize.width;
        }
        if (size.height == 0.0) {
        	h |= (int) requestedScreenSize.height;
        } else {
        	h |= View.MeasureSpec.AT_MOST;
        	h |= (int) requestedScreenSize.height;
        }

    	
        mView.measure(w, h);
        Log.d(TAG, "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() + ")");
        
        CGSize deviceSize = new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight());
        // The measured size is in device pixels and is converted back to layout units. The padding
        // set above is part of it.
        CGSize virtualSize = deviceSize.sizeFromDevice();

        return virtualSize;
    }
    
    //set the view padding from the difference between the frame and its content frame
    protected void setPaddingFromFrame(CGRect theFrame, CGRect contentFrame) {
    	
        CGRect contentFrameDevice = contentFrame.sizeToDevice();
    	CGRect theFrameDevice = theFrame.sizeToDevice();
        float leftOffset = contentFrameDevice.origin.x - theFrameDevice.origin.x;
        float rightOffset = (theFrameDevice.origin.x + theFrameDevice.size.width) - (contentFrameDevice.origin.x + contentFrameDevice.size.width); 
        float topOffset = contentFrameDevice.origin.y - theFrameDevice.origin.y;
        float bottomOffset = (theFrameDevice.origin.y + theFrameDevice.size.height) - (contentFrameDevice.origin.y + contentFrameDevice.size.height);
    	// Each side's padding is the gap between the two rectangles in device pixels: frame
    	// (0,0,100,50) with content (5,5,90,40) gives 5 on every side.
    	mView.setPadding((int)leftOffset, (int)topOffset, (int)rightOffset, (int)bottomOffset);
    }
    
    public void applyFrameSizing(CGRect frameSize) {
    	
    	//set the bounds and frame
    	mFrame = new CGRect(frameSize);
        mBounds = mFrame.shift(-mFrame.origin.x, -mFrame.origin.y); //always origin at 0,0
    	
        //set the padding
        CGRect contentFrame = mFrame.inset(layoutInfo.leftPadding, layoutInfo.topPadding, layoutInfo.rightPadding, layoutInfo.bottomPadding);
    	setPaddingFromFrame(mFrame, contentFrame);

        //measure at exactly the frame size
        CGSize sizeDevice = mFrame.size.sizeToDevice();
        int w = MeasureSpec.EXACTLY;
        w |= (int) sizeDevice.width;
        
        int h = MeasureSpec.EXACTLY;
        h |= (int) sizeDevice.height;

    	CGPoint originDevice = mFrame.origin.sizeToDevice();
        // The AbsoluteLayout params carry the device-pixel origin and size. The measure below then
        // fixes the view at exactly that size.
        LayoutParams params = new AbsoluteLayout.LayoutParams((int) originDevice.x, (int) originDevice.y, (int)sizeDevice.width, (int)sizeDevice.height);
        
        mView.setLayoutParams(params);
        mView.measure(w, h);
        
        Log.d(TAG, "setFrame " + getId() + "(" + mFrame.origin.x + ", " + mFrame.origin.y + ", " + mFrame.size.width + ", " + mFrame.size.height + ")");    	
    }
    
    public void setFrame(CGRect frameSize) {

    	// An unchanged frame skips the padding, params and measure work.
    	if (mFrame.equals(frameSize) == false) {
    		applyFrameSizing(frameSize);
    	}
    }

    public Rect getScreenRect() {
		View view = getView();

		Rect r = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		RFWidget widget = getUpdateParent();
		//pick up the offsets along the hierarchy of views until we reach the root widget
		while (widget != null) {
			
			// Every ancestor must have a view. Each parent adds its position less its scroll
			// offset.
			View parentView = widget.getView();
			//must ensure that if the parent is scrollable, we take that into account!
			//take the difference of the scroll from the origin and add to the left and top position
			r.offset(parentView.getLeft() - parentView.getScrollX(), parentView.getTop() - parentView.getScrollY());
			
			widget = widget.getUpdateParent();
		}

        return r;
    }
    
    public void layoutWidgetContentsInRect(CGRect bounds) {
    	//no-op
    }
    
    public CGRect getFrame() {
    	return this.mFrame;
    }
    
    public CGRect getPreviousFrame() {
    	return this.mPreviousFrame;
    }
    
    public void savePreviousFrame() {
    	mPreviousFrame = new CGRect(mFrame);

    	// Recursion only happens when mChildList is non-null and this is a container. The children
    	// walked are the container's subwidgets.
    	if (mChildList != null && this instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer) this;
			for (RFWidget rfChild : container.getSubwidgets()) {
    			rfChild.savePreviousFrame();
    		}
    	}
    }
    
    //compares the system's view frame with the virtual frame
    
    public boolean hasLayoutChanged(View view) {
    	// The frame is compared with the view's placement after converting to device pixels and
    	// truncating, as applyLayout does.
    	CGRect viewFrame = mFrame.sizeToDevice();
    	
    	int r = (int) (viewFrame.origin.x + viewFrame.size.width);
    	int b = (int) (viewFrame.origin.y + viewFrame.size.height);
    	boolean fChanged = ((int)viewFrame.origin.x != view.getLeft()) ||
    					   ((int)viewFrame.origin.y != view.getTop()) ||
    					   (r != view.getRight()) ||
    					   (b != view.getBottom());
    	return fChanged;
    }
    
    public void applyLayout() {
    	
    	//force this frame into the view (if there is a view)
    	if (this.getView() != null && this.fNeedsLayout) {   	
    		CGRect deviceFrame = mFrame.sizeToDevice();
    		Log.d(TAG, "applyLayout virtual " + getId() + " " + mFrame.toString());
    		Log.d(TAG, "applyLayout device " + getId() + " " + deviceFrame.toString());
    		// Right and bottom are computed before truncation: x 10.6 with width 20.6 gives left
    		// 10 and right 31.
    		int r = (int) (deviceFrame.origin.x + deviceFrame.size.width);
    		int b = (int) (deviceFrame.origin.y + deviceFrame.size.height);
    		this.getView().layout((int)deviceFrame.origin.x, (int)deviceFrame.origin.y, r, b);
    	}
    }
    
    //ask if a widget will be receiving a scroll message
    public boolean willScroll (int deltaX, int deltaY) {
    	return false;
    }
    
    //ask if a widget can be scrolled by user dragging
    public boolean canScroll () {
    	return false;
    }
    
    public void logViewHierarchy() {
    	List<View> viewList = new ArrayList<View>();
		
    	viewList.add(mView);

		ViewParent parent = mView.getParent();
		while (parent != null && View.class.isAssignableFrom(parent.getClass())) {
			viewList.add((View)parent);
			parent = ((View)parent).getParent();
		}
		
		int iLevel = 0;
		for (View v : viewList) {		
			iLevel++;
			
			if (v instanceof RFWidgetHolder) {
				RFWidget w = ((RFWidgetHolder)v).getWidget();
				
				// The list runs from this view up to the root, so ancestors get deeper
				// indentation.
				String spaces = StringUtil.repeatChars(' ', iLevel);
				Log.d(TAG, spaces + w.getId());
			}
		}
    }
    
    public void draw (Canvas canvas) {
    	
    	//draw the border into the canvas if desired
    	if (shouldDrawBorder()) {
    		RFView.drawBorder(getView(), canvas, getBorderWidth(), getBorderColor(), getBorderRadius());
    	}
    	
    	if (Config.getLayoutDebugging()) {
    		//this only draws the padding for the view divided from the area outside its bounds
    		RFView.drawPaddding(getView(), canvas, getBorderColor());
    	}
    	
    	executeAppearedHandlers();
    }
 
	public boolean shouldDrawBorder() {
		// Alpha 0 suppresses the border even when layout debugging is on.
		return getAlpha() != 0.0 && (getBorderWidth() != 0 || Config.getLayoutDebugging());
	}
    	
	public boolean isRepeaterWithHeaderFooter(NodeList childNodes) {
		
		boolean fHasHeaderAndFooter = false;
		
		int subgroupCount = RFObjectFactory.numWidgetSubgroups(childNodes);
		// Only a repeater with more than one widget subgroup counts.
		if (this instanceof RFRepeaterWidget && subgroupCount > 1) {
			fHasHeaderAndFooter = true;
		}
			
		return fHasHeaderAndFooter;
	}
	
	public void restoreBitmap() {
		
		if (mBackgroundImageName != null) {
			grabBackgroundBitmap(this, mBackgroundImageName);
		}
	}
	
	public void recycleBitmap() {
		recycleThisBitmap();
	}
	
	//dispose of the backing store associated with a widget
	//
	public synchronized void recycleThisBitmap() {

		// Only a BitmapDrawable background is released. Color backgrounds, and widgets without a
		// view, are left alone.
		if (mView != null) {
			Drawable drawable;
			
			//kill the background image
			drawable = mView.getBackground();
			
			if (drawable != null && drawable instanceof BitmapDrawable == true) {
				BitmapDrawable bd = (BitmapDrawable) drawable;
				if (bd.getBitmap() != null) {
					// The count is released and the drawable detached from the view before
					// recycle() runs, so the view never draws a recycled bitmap.
					RFImageWidget.removeBitmapFromCount(bd.getBitmap(), mBackgroundImageName);
					mView.setBackgroundDrawable(null);
					bd.getBitmap().recycle();
				}
			}
		}
	}
    
	//assigns the passed OnTouchListener recursively to all of the subwidgets unless the subwidget assigns its own
	//
	public void propogateTouchHandlers(OnTouchListener listener) {

		// List data widgets do not take an inherited listener. Any widget that already has a
		// listener keeps it.
		if (listener != null && ((this instanceof RFListDataWidget) == false)) {
			OnTouchListener rfListener = getOnTouchListener();
			
			if (rfListener == null) {
				setOnTouchListener(listener);
			}
		}
		if (this instanceof RFWidgetContainer) {
			// Children get this widget's listener after the step above, which may be its own, the
			// inherited one, or null.
			OnTouchListener rfListener = getOnTouchListener();
			for (RFWidget rfChild : ((RFWidgetContainer)this).getSubwidgets()) {
				rfChild.propogateTouchHandlers(rfListener);
			}
		}
	}
	
	//see if there is an action anywhere in the ancestry of this widget
	//
	public boolean hasActionsInHierarchy(String action) {
		List<RFAction> list = getActions(action);
		
		// The search includes this widget and stops at the first non-empty action list.
		return (list != null && list.isEmpty() == false) ? true : (getUpdateParent() == null) ? false : getUpdateParent().hasActionsInHierarchy(action);
	}
	
	//returns the closest in ancestry list of actions associated with a widget
	//
	public List<RFAction> getActionsInHierarchy(String action) {
		List<RFAction> list = getActions(action);
		
		// The nearest list wins. null means no widget up the chain has one.
		if (list == null || list.isEmpty() == true) {
			list = (getUpdateParent() == null) ? null : getUpdateParent().getActionsInHierarchy(action);
		}
		
		return list;
	}
	
	//returns the closest in ancestry the RFWidget with the relevant action
	//
	public RFWidget getWidgetInHierarchyWithActions(String action) {
		List<RFAction> list = getActions(action);
		
		RFWidget rfWidget;
		
		if (list == null || list.isEmpty() == true) {
			rfWidget = (getUpdateParent() == null) ? null : getUpdateParent().getWidgetInHierarchyWithActions(action);
		} else {
			rfWidget = this;
		}
		
		return rfWidget;
	}

	public void retainValue() {
		//nothing
	}

	/**
	 * Resets the scroll position to top-left.
	 * (Does NOT call setProperties)
	 */
	public void resetScrollPosition() {
		if (mView != null) {
			mView.scrollTo(0, 0);
		}
	}
		
	//create a copy of this widget
	//
	public RFWidget copy() throws RFShortcodeException {
		// The copy is created without a view. Only its tag values, id and actions are carried
		// over.
		RFWidget widget = RFObjectFactory.createWidget(mActivity, this.getName(), false, this.getObjectList());		
		List<TagValue> tvList = TagValue.copy(getTagValues());
		widget.setTagValues(tvList);
		widget.setId(this.getId());
		// The copy shares this widget's action list object, so changes to one list affect both.
		// Tag values are copied.
		widget.mActionList = this.mActionList;
		
		return widget;
	}
	
	//assign properties to the object and the view
	//
	public void setPropertiesRecursively() {
		setProperties(getTagValues(), true, false); //pass in fExecute to ensure that we do not execute actions that are being activated for the first time
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer) this;
			for (RFWidget rfChild : container.getSubwidgets()) {
				rfChild.setPropertiesRecursively();
			}
		}		
	}
	
	//create the view, add this widget to the object list and assign its touch listener,
	//then do the same for each sub-widget and add its view to this container
	//
	public void realizeView(Context context, List<RFObject> objectList) {
		
		// The view is created before the listener is set, so setOnTouchListener reaches the view.
		this.createView(context);
		
		// The shared object list is locked only for the add.
		synchronized (objectList) {
			objectList.add(this);
		}
		this.setOnTouchListener(objectList);
		
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer) this;
			for (RFWidget rfChild : container.getSubwidgets()) {
				// A child is fully realized, with its own subtree, before its view is added to
				// this container.
				rfChild.realizeView(context, objectList);
				container.addSubview(rfChild);
			}
		}
	}
	
	//add this widget and its children to the list of objects
	//
	public void addToObjectListRecursively(List<RFObject> objectList) {
		objectList.add(this);
		if (mChildList != null) {
			for (RFWidget child : mChildList) {
				child.addToObjectListRecursively(objectList);
			}
		}
	}
	
	//remove ourselves and our children from the list of objects
	//
	public void removeFromObjectListRecursively(List<RFObject> objectList) {
		objectList.remove(this);
		if (mChildList != null) {
			for (RFWidget child : mChildList) {
				child.removeFromObjectListRecursively(objectList);
			}
		}
	}
	
	
	public void setOnTouchListener(List<RFObject> objectList) {
		WidgetOnTouchListener listener = new WidgetOnTouchListener(objectList);
		setOnTouchListener(listener);
	}
	
	
	/**
	 * Returns a string representation of the shared properties list
	 * @return
	 */
	@Override
	public String toString() {
		return mName + "(" + getId() + ")" + mTagValues.toString();
	}

	
	//test to see if this object is visible inside of its parent's clip rectangle
	public boolean insideParentClipRectangle() {
		Rect r = new Rect();
		// The result is false when no part of the view is visible on screen.
		boolean fVisible = mView.getGlobalVisibleRect(r, null);
		Log.d(TAG, "widget clip = " + r.left + ", " + r.top + ", " + r.right + ", " + r.bottom);
		return fVisible;
	}

	float getRealValueFromPercentage(TagValue tagValue) {
		// The update parent must be non-null, or this throws.
		CGRect parentRect = getUpdateParent().getFrame();
		String percentage = tagValue.mValue;
		int percentValue = Utility.getPercentageValue(percentage);
		float scaled;
		
		if (tagValue.isHorizontalTag()) {
			// The cast applies before dividing, so this is integer division: width 333 at 50%
			// gives (int)16650/100 = 166.
			scaled = (int)(parentRect.size.width * percentValue) / 100;
		} else if (tagValue.isVerticalTag()) {
			scaled = (int)(parentRect.size.height * percentValue) / 100;
		} else {
			Log.e(TAG, "getRealValueFromPercentage tag " + tagValue.mTag + " unrecognized");
			// For a tag that is neither horizontal nor vertical, the raw percent number is
			// returned unscaled.
			scaled = percentValue;
		}
		return scaled;
	}
	
	public float getScaledValue(TagValue tagValue) {
		float scaled = 0.0f;
		
		if (StringUtil.isPercentage(tagValue.mValue)) {
			scaled = getRealValueFromPercentage(tagValue);
		} else {
			//should be a floating point number
			scaled = Float.parseFloat(tagValue.mValue);
		}
		return scaled;
	}
	
	public String interpolate(TagValue tv1, TagValue tv2, float rate) {
		
		String finalValue;
		
		try {
			//interpolate colors here
			if (tv1.isColorTag()) {
				
				finalValue = Utility.interpolateColorValue(tv1.mValue, tv2.mValue, rate);
				 
			} else {
				float beginValue;
				if (StringUtil.isPercentage(tv1.mValue)) {
					beginValue = getRealValueFromPercentage(tv1);
				} else {
					//should be a floating point number
					beginValue = Float.parseFloat(tv1.mValue);
				}
				
				float endValue;
				if (StringUtil.isPercentage(tv2.mValue)) {
					endValue = getRealValueFromPercentage(tv2);
				} else {
					//should be a floating point number
					endValue = Float.parseFloat(tv2.mValue);
				}
	
				// A linear blend: begin 10, end 30, rate 0.25 gives 15.
				float currentValue = beginValue * (1.0f - rate) + endValue * (rate);
				
				finalValue = Float.toString(currentValue);
			}
		} catch (Exception e) {
			Log.e(TAG, "exception while interpolating " + tv1 + " to " + tv2);
			// On any parse or interpolation error, the end value is used, so the animation jumps
			// straight to its target.
			finalValue = tv2.mValue;
		}
		
		return finalValue;
	}
	
	
	@Override
	public int updateShortcode(String xpath, String shortcode, boolean fExecute, List<RFObject> props) throws XPathExpressionException, RFShortcodeException {
		int numTagValues = super.updateShortcode(xpath, shortcode, fExecute, props);
		// Every shortcode update triggers a refresh, which may be deferred while actions run.
		addToRefreshList();
		return numTagValues;
	}

	
	// interpolate values from tvFrom to tvTo by rate
	public void interpolateValues(List<TagValue> originalList, List<TagValue> newList, List<TagValue> currentList, float rate) {
		Iterator<TagValue> iterOriginal = originalList.iterator();
		Iterator<TagValue> iterNew = newList.iterator();
		Iterator<TagValue> iterCurrent = currentList.iterator();
		
		//start interpolating
		
    	while (iterOriginal.hasNext()) {
    		TagValue tvOriginal = iterOriginal.next();
    		// The three lists are walked in step, so newList and currentList must be at least as
    		// long as originalList, or next() throws NoSuchElementException.
    		TagValue tvFinal = iterNew.next();
    		TagValue tvCurrent = iterCurrent.next();
    		
    		//set the interpolated property
    		tvCurrent.mValue = interpolate(tvOriginal, tvFinal, rate);
    	}
	}
	
	public class SetBackgroundRunnable implements Runnable {
		
		protected Bitmap mBitmap = null;
		protected View mView = null;
		
		public SetBackgroundRunnable(View view, Bitmap b) {
			mBitmap = b;
			mView = view;
		}
		
		@Override
		public void run() {
			if (mfCancelDownload == false) {
				BitmapDrawable bd = new BitmapDrawable(mBitmap);	
				mView.setBackgroundDrawable(bd);
			}
		}
	};
	
	public boolean supportsDirectAlpha() {
		return false;
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {}
	
	public boolean handlesEvents() {
		return false;
	}
	
	
}
