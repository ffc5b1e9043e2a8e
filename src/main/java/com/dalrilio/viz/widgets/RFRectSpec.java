/*
 * Holds a rectangle whose left, top, width and height can each be absolute or a percentage, and
 * getBounds resolves them against a parent.
 */
package com.dalrilio.viz.widgets;

public class RFRectSpec extends CGRect {
	public boolean mLeftPercent = false;
	public boolean mTopPercent = false;
	public boolean mWidthPercent = false;
	public boolean mHeightPercent  = false;
		
	public RFRectSpec(float left, float top, float width, float height) {
		super(left, top, width, height);
	}
	
	public RFRectSpec(float left, boolean leftPercent, float top, boolean topPercent, float width, boolean widthPercent, float height, boolean heightPercent) {
		super(left, top, width, height);
		mLeftPercent = leftPercent;
		mTopPercent = topPercent;
		mWidthPercent = widthPercent;
		mHeightPercent = heightPercent;
	}
	
	
	/**
	 * Only the parent's size is used: left and width scale by its width, top and height by its
	 * height. A 400x300 parent with a 25% left and a 50% height gives left 100 and height 150.
	 */
	public CGRect getBounds(CGRect parent) {
		float left = (mLeftPercent) ? (parent.size.width * origin.x / 100.0f) : origin.x;
		float top = (mTopPercent) ? (parent.size.height * origin.y / 100.0f) : origin.y;
		float width = (mWidthPercent) ? (parent.size.width * size.width / 100.0f) : size.width;
		float height = (mHeightPercent) ? (parent.size.height * size.height / 100.0f) : size.height;
		return new CGRect(left, top, width, height);
	}

}
