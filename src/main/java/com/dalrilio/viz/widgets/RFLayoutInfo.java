package com.dalrilio.viz.widgets;

/**
 * This container holds the margins, padding, position, size and fill properties
 * that many view types use for layout.
 */
public class RFLayoutInfo {
	// Margins and padding:  left, top, bottom, right
	public int leftMargin = 0;
	public int topMargin = 0;
	public int bottomMargin = 0;
	public int rightMargin = 0;
	public int leftPadding = 0;
	public int topPadding = 0;
	public int bottomPadding = 0;
	public int rightPadding = 0;
	
	// Fill properties
	public boolean fillRemainingHeight = false;
	public boolean fillRemainingWidth = false;

	// Sizes and positions (assuming pixel units)
    public int width = 100;
    public int height = 100;
    public int topPosition = 0;
    public int leftPosition = 0;

    // Layout state
    public CGRect layoutRect;
    public boolean hasSeenLayout = false;

	// Reference to the RFWidget whose settings and state are queried
    public RFWidget mRFWidget;
	
    /**
     * rfWidget must not be null. Every settings and state query below dereferences it.
     */
    public RFLayoutInfo(RFWidget rfWidget) {
        mRFWidget = rfWidget;
        // The rectangle starts at the origin with the same 100 by 100 size as the width and height
        // defaults.
        layoutRect = new CGRect(0.0, 0.0, 100.0, 100.0);
    }

	public int getLeftMargin() {
		return leftMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public int getTopMargin() {
		return topMargin;
	}
	public int getBottomMargin() {
		return bottomMargin;
	}
	
	public int getBottomPadding() {
		return bottomPadding;
	}
	public int getLeftPadding() {
		return leftPadding;
	}
	public int getRightPadding() {
		return rightPadding;
	}
	public int getTopPadding() {
		return topPadding;
	}

	public boolean widthIsDefined()
	{
	    // This checks that the setting is present, not what value it holds.
	    return mRFWidget.settings.settingExists("width");
	}

	public boolean heightIsDefined()
	{
	    return mRFWidget.settings.settingExists("height");
	}

	public boolean leftPositionIsDefined()
	{
        return mRFWidget.settings.settingExists("left-position");
	}

	public boolean topPositionIsDefined()
	{
	    return mRFWidget.settings.settingExists("top-position");
	}

	public String getVerticalAlignment() {
		return mRFWidget.getVerticalAlignment();
	}
	
	public String getHorizontalAlignment() {
		return mRFWidget.getHorizontalAlignment();
	}

	public boolean getFillRemainingHeight() {
		return fillRemainingHeight;
	}
	public boolean getFillRemainingWidth() {
		return fillRemainingWidth;
	}

	public boolean isAbsolute() {
		return mRFWidget.isAbsolutePositioned();
	}
	
	public boolean isFloat() {
		return mRFWidget.isFloatPositioned();
	}
	
	public boolean isRelative() {
		return mRFWidget.isRelativePositioned();
	}
	
	/**
	 * A widget with no view counts as hidden, whatever its own hidden state is.
	 */
	public boolean isHidden() {
		// Return that the view can't be seen if it has no view or is currently hidden
		return mRFWidget.getView() == null || mRFWidget.isHidden();
	}

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }
    
    
    /**
     * This returns true when "include-in-parent-autosize" is absent.
     */
    public boolean canPushBoundsOfParent()
    {
        // Defaults to true when the setting is absent
        return mRFWidget.settings.getBoolSetting("include-in-parent-autosize", true);
    }
    
}
