package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Widget backed by a TextView that maps iOS-style font names to Android typefaces and caches
 * per-character text widths for its own layout sizing.
 */
public class RFTextWidget extends RFWidget {
		
	protected final String TAG = "RFTextWidget";

	/**
	 * Both maps are static, so all instances share them; they are built once, on first use, by the
	 * null-guarded create methods.
	 */
	protected static HashMap<String, Typeface> sTypefaceMap = null;
	protected static HashMap<String, String> sTypefaceDownloadMap = null;
	protected String mText;
	protected float[] 	mCharWidths;
	protected float 	mTextWidth;

	/**
	 * A value of -1 means no limit; only a positive value caps the line count in the layout
	 * calculations.
	 */
	protected int 		mMaxLines = -1;
	protected String 	mFont = "Default";
	protected int 		mColor = Color.WHITE;
	
	public RFTextWidget(Activity activity, String inName, List<RFObject> objectList) {
		super(activity, inName, objectList);
		// Builds the shared maps here as well, so getTypeface has a map to read even if createView
		// has not run yet.
		createTypefaceMap();
		createTypefaceDownloadMap();
	}

	/**
	 * RFTextWidget internal method
	 * Create the RFWidget; the underlying view is only created when fAssignTagValues is set.
	 * @param activity
	 * @param fAssignTagValues
	 * @param inName Name of this Widget
	 * @param objectList
	 */
	public RFTextWidget(Activity activity, boolean fAssignTagValues, String inName, List<RFObject> objectList) {
		super(activity, inName, objectList);
		mName = inName;
		// Without fAssignTagValues no view is created here, so mView stays whatever the base
		// constructor left it.
		if (fAssignTagValues) {
			createView(activity); 
		}
	}
	
	/* (non-Javadoc)
	 *
	 * RFTextWidget initialization method
	 */
	@Override
	public void init() {
		// Only the text, cached widths and color are reset; mFont and mMaxLines keep their current
		// values.
		mText = null;
		mCharWidths = null;
		mColor = Color.WHITE;
	}

	/**
	 * RFTextWidget private method
	 * Create the view for the RFTextWidget
	 */
	@Override
	public void createView(Context activity) {
		mView = new RFTextView(this, activity);
		((TextView)mView).setHorizontallyScrolling(false);
		
		createTypefaceMap();
		createTypefaceDownloadMap();
	}
	
	/**
	 * RFTextWidget private method
	 * iOS name mapped to downloadable ttf font file name
	 */
	protected static void createTypefaceDownloadMap() {
		// Builds the map only on the first call; later calls leave the existing map untouched.
		if (sTypefaceDownloadMap == null) {
			sTypefaceDownloadMap = new HashMap<String, String>();
			
			sTypefaceDownloadMap.put("ArialMT", "http://fonts.example/fonts/arial.ttf");
			sTypefaceDownloadMap.put("Arial-BoldMT", "http://fonts.example/fonts/arialbd.ttf");
			sTypefaceDownloadMap.put("Arial-BoldItalicMT", "http://fonts.example/fonts/arialbi.ttf");
			sTypefaceDownloadMap.put("Arial-ItalicMT", "http://fonts.example/fonts/arialbi.ttf");
			sTypefaceDownloadMap.put("ArialRoundedMTBold", "http://fonts.example/fonts/arialbd.ttf");
			sTypefaceDownloadMap.put("ArialRoundedMTBold", "http://fonts.example/fonts/arialbd.ttf");
			sTypefaceDownloadMap.put("Courier", "http://fonts.example/fonts/cour.ttf");
			sTypefaceDownloadMap.put("Courier-BoldOblique", "http://fonts.example/fonts/courbd.ttf");
			sTypefaceDownloadMap.put("Courier-Oblique", "http://fonts.example/fonts/cour.ttf");
			sTypefaceDownloadMap.put("Courier-Bold", "http://fonts.example/fonts/courbi.ttf");
			sTypefaceDownloadMap.put("CourierNewPS-BoldMT", "http://fonts.example/fonts/courbd.ttf");
			sTypefaceDownloadMap.put("CourierNewPS-ItalicMT", "http://fonts.example/fonts/couri.ttf");
			sTypefaceDownloadMap.put("CourierNewPS-BoldItalicMT", "http://fonts.example/fonts/courbi.ttf");
			sTypefaceDownloadMap.put("CourierNewPSMT", "http://fonts.example/fonts/cour.ttf");
			sTypefaceDownloadMap.put("Georgia", "http://fonts.example/fonts/georgia.ttf");
			sTypefaceDownloadMap.put("Georgia-Bold", "http://fonts.example/fonts/georgiab.ttf");
			sTypefaceDownloadMap.put("Georgia-BoldItalic", "http://fonts.example/fonts/georgiaz.ttf");
			sTypefaceDownloadMap.put("Georgia-Italic", "http://fonts.example/fonts/georgiai.ttf");

		}
	}
	
	/* iOS to Android font mappings here */
	protected static void createTypefaceMap() {
		// Names not listed here still resolve, because getTypeface falls back to Typeface.DEFAULT.
		if (sTypefaceMap == null) {
			sTypefaceMap = new HashMap<String, Typeface>();
			
			sTypefaceMap.put("AmericanTypewriter", Typeface.DEFAULT);			// default
			sTypefaceMap.put("AmericanTypewriter-Bold", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("AppleGothic", Typeface.DEFAULT);

			sTypefaceMap.put("DBLCDTempBlack", Typeface.DEFAULT);
			sTypefaceMap.put("Helvetica-Oblique", Typeface.DEFAULT);
			sTypefaceMap.put("Helvetica-BoldOblique", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("Helvetica", Typeface.DEFAULT);
			sTypefaceMap.put("Helvetica-Bold", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("HelveticaNeue", Typeface.DEFAULT);				// default
			sTypefaceMap.put("HelveticaNeue-Bold", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("HiraKakuProN-W6", Typeface.DEFAULT);
			sTypefaceMap.put("interval-light.otf", Typeface.DEFAULT);
			sTypefaceMap.put("interval-ultra-light.otf", Typeface.DEFAULT);
			sTypefaceMap.put("interval.otf", Typeface.DEFAULT);
			sTypefaceMap.put("MarkerFelt-Thin", Typeface.DEFAULT);

			sTypefaceMap.put("STHeitiTC-Light", Typeface.DEFAULT);
			sTypefaceMap.put("STHeitiTC-Medium", Typeface.DEFAULT);
			sTypefaceMap.put("STHeitiSC-Medium", Typeface.DEFAULT);
			sTypefaceMap.put("STHeitiSC-Light", Typeface.DEFAULT);			
			sTypefaceMap.put("STHeitiK-Medium", Typeface.DEFAULT);
			sTypefaceMap.put("STHeitiK-Light", Typeface.DEFAULT);
			sTypefaceMap.put("STHeitiJ-Medium", Typeface.DEFAULT);
			sTypefaceMap.put("STHeitiJ-Light", Typeface.DEFAULT);

			sTypefaceMap.put("TimesNewRomanPSMT", Typeface.DEFAULT);
			sTypefaceMap.put("TimesNewRomanPS-BoldMT", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("TimesNewRomanPS-BoldItalicMT", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("TimesNewRomanPS-ItalicMT", Typeface.DEFAULT);
			sTypefaceMap.put("TrebuchetMS-Italic", Typeface.DEFAULT);
			sTypefaceMap.put("TrebuchetMS", Typeface.DEFAULT);
			sTypefaceMap.put("Trebuchet-BoldItalic", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("TrebuchetMS-Bold", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("Verdana-Bold", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("Verdana-BoldItalic", Typeface.DEFAULT_BOLD);
			sTypefaceMap.put("Verdana", Typeface.DEFAULT);					//default
			// Verdana-Italic is the only entry given a derived italic typeface; the other italic
			// and oblique names map to plain or bold.
			Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
			sTypefaceMap.put("Verdana-Italic", tf);
			sTypefaceMap.put("Zapfino", Typeface.DEFAULT);
		}
	}
	
	/**
	 * RFTextWidget accessor
	 *
	 * Map an iOS font name to an Android typeface.
	 * @param typefaceName name of typeface
	 * @return Android typeface
	 */
	public Typeface getTypeface(String typefaceName) {
		Typeface tf = sTypefaceMap.get(typefaceName);
		// An unknown or null name yields Typeface.DEFAULT, never null.
		if (tf == null) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}	
	
	/**
	 * RFTextWidget private method
	 * Transform a font/size pair (iOS format) to an Android font.
	 * @param textView to receive the transformed font.
	 * @param fontStr to be transformed.
	 */
	public void parseFont(TextView textView, String fontStr) {
		// Expects "Name:Size", e.g. "Helvetica-Bold:18.5" gives DEFAULT_BOLD at 18.5; "Helvetica"
		// alone gives size 16.0. An empty string makes nextToken throw, and a non-numeric size
		// makes parseFloat throw.
		StringTokenizer tok = new StringTokenizer(fontStr, ":");
		String fontName = tok.nextToken();
		String fontSizeStr = "16.0";
		if (tok.hasMoreTokens()) {
			fontSizeStr = tok.nextToken();
		}
		float size = Float.parseFloat(fontSizeStr);
		Typeface typeface = getTypeface(fontName);
		textView.setTypeface(typeface);
		// Size is in dip, so it scales with screen density.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	
	/* (non-Javadoc)
	 *
	 * Set one or more properties of the RFTextWidget.  Any unrecognized (widget generic)
	 * properties are returned.
	 */
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> inPropValuesToSet, boolean inAddShortcodes, boolean inExecuteActions) throws RFShortcodeException {

		// The base class handles generic properties first; only what it returns is examined here,
		// and anything still unrecognized is passed back to the caller.
		List<TagValue> currPropValues = super.setPropertiesInternal(inPropValuesToSet, inAddShortcodes, inExecuteActions);
		
		boolean fontDefined = false;
		boolean textDefined = false;

		TextView textView = (TextView)mView;
		ArrayList<TagValue> unprocessedPropValues = new ArrayList<TagValue>();
		TagValue propValue;
		for (int i = 0;  i < currPropValues.size();  i++) {
			propValue = currPropValues.get(i);
			
			// text="..." 
			if (propValue.mTag.equals("text")) {
				if (propValue.mValue != null) {
					// A null value leaves mText unchanged but still marks the text as defined, so
					// the widths are measured again below. A new text is measured at once in the
					// font so far, so it can be drawn even if a later property throws.
					setText(propValue.mValue);
					getTextSizes();
				}
				textDefined = true;
			}
			
			// max-lines="n" 
			else if (propValue.mTag.equals("max-lines")) {
		    	// parseInt throws on a null or non-numeric value. setLines also fixes the view
		    	// height at exactly that many lines.
		    	mMaxLines = Integer.parseInt(propValue.mValue);
		    	textView.setMaxLines(mMaxLines);
		    	textView.setLines(mMaxLines);
			}
			
			// font="FontName:Size"
			else if (propValue.mTag.equals("font")) {
				if (propValue.mValue != null) {
					
					// The font is parsed only when the string changes; mFont starts as "Default",
					// so the first real font string is always applied.
					if ((mFont == null) || !propValue.mValue.equals(mFont)) {
						mFont = propValue.mValue;
				    	parseFont(textView, propValue.mValue);
				    }
					fontDefined = true;
				}
			}

			// color="0xRRGGBB"
			else if (propValue.mTag.equals("color")) {
				    mColor = Utility.getColorHexValue(propValue.mValue);
				    textView.setTextColor(mColor);
			}

			// justify="left" or "center" or "right" 
			else if (propValue.mTag.equals("justification") || propValue.mTag.equals("justify")) {
				// Any other value leaves the gravity unchanged; left and right keep vertical
				// centering.
				if (propValue.mValue.equals("left")) {
					textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				} else if (propValue.mValue.equals("right")) {
					textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				} else if (propValue.mValue.equals("center")) {
					textView.setGravity(Gravity.CENTER);
				}
			}

			else {	
				unprocessedPropValues.add(propValue);
			}
		}
		
		// Character widths depend on both the text and the paint's font, so they are measured
		// after the loop, once the font is applied, whatever order the properties came in.
		if (textDefined || fontDefined) {
			if (mText != null) {
				getTextSizes();
			}
		}
		
		return unprocessedPropValues;
	}
		
	@Override
    public int applyAlphaToView(float alphaVal) {
		RFWidget.applyAlphaToView(getView(), alphaVal);
   		TextView textView = (TextView)getView();
   		// Replaces the text color's alpha byte, e.g. alphaVal 0.5 gives 127, so 0xFF336699 becomes
   		// 0x7F336699; the color's previous alpha is discarded.
   		int alpha = (int)(255 * alphaVal);
   		int textColor = textView.getCurrentTextColor();
   		textColor = textColor & 0XFFFFFF;
   		textColor = textColor | (alpha << 24);
		textView.setTextColor(textColor);
		return alpha;
   }
	
	/* (non-Javadoc)
	 * Get one or more properties of the RFTextWidget.  Any unrecognized (widget generic)
	 * properties are returned.
	 */
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> inPropValuesToGet) {

		List<TagValue> currPropValues = super.getPropertiesInternal(inPropValuesToGet);

    	ArrayList<TagValue> unprocessedPropValues = new ArrayList<TagValue>();
		TextView textView = (TextView)mView;
		TagValue propValue;
		for (int i = 0;  i < currPropValues.size();  i++) {
			propValue = currPropValues.get(i);
			
			// text="..." 
			if (propValue.mTag.equals("text")) {
				propValue.mValue = getText();
			}

			// max-lines="..." 
			else if (propValue.mTag.equals("max-lines")) {
				// Reports -1 when max-lines was never set.
				propValue.mValue = Integer.toString(mMaxLines);
			}

			// font="FontName:Size"
			else if (propValue.mTag.equals("font")) {
				propValue.mValue = mFont;
			}

			// color="0xRRGGBB"
			else if (propValue.mTag.equals("color")) {
				propValue.mValue = Utility.toColorHexValue(mColor);
			}
			
			// justify="left" or "center" or "right" 
			else if (propValue.mTag.equals("justification") || propValue.mTag.equals("justify")) {
				// Only the horizontal bits are compared; any horizontal gravity other than LEFT or
				// RIGHT is reported as "center".
				int grav = textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (grav == Gravity.LEFT) {
					propValue.mValue = "left";
				} else if (grav == Gravity.RIGHT) {
					propValue.mValue = "right";
				} else {
					propValue.mValue = "center";
				}
			}
			
			else {
				unprocessedPropValues.add(propValue);
			}
		}
				
		return unprocessedPropValues;
	}
	
	@Override
	public String getFormValue() {
		return mText;
	}
	
	public String getText() {
		return mText;
	}
	
	public float[] getCharWidths() {
		return mCharWidths;
	}

	/**
	 * RFTextWidget private method
	 * Get the text's size.
	 */
	public void getTextSizes() {
		// Requires mText to be non-null. One width per character; their sum is the single-line
		// width, e.g. widths 7.0 and 8.0 give mTextWidth 15.0. Uses the paint's current font.
		mCharWidths = new float[mText.length()];
		Paint paint = ((TextView)mView).getPaint();
		paint.getTextWidths(mText, mCharWidths);
		mTextWidth = 0;
		for (int i = 0; i < mCharWidths.length; i++) {
			mTextWidth += mCharWidths[i];
		}
	}
	
	/**
	 * RFTextWidget private method
	 * Set the text, which can contain shortcodes or simply be a string.
	 * @param inText string or shortcodes
	 */
	public void setText(String inText) {
		mText = inText;
	}
	
	/* (non-Javadoc)
	 * Adjust the padding given a size constraint
	 */
    public void setPaddingFromText(CGSize sizeConstraint, String text) {
     	TextView	tv = (TextView) mView;
       	sizeConstraint.sizeToDevice();
    	Paint paint = tv.getPaint();
    	Rect bounds = new Rect();
    	paint.getTextBounds(text, 0, text.length(), bounds);

		// Layout padding values are converted to device pixels before being combined with measured
		// text sizes.
		float paddingLeftF = layoutInfo.leftPadding;
		float paddingRightF = layoutInfo.rightPadding;
		float paddingTopF = layoutInfo.topPadding;
		float paddingBottomF = layoutInfo.bottomPadding;
		int paddingLeft = (int)CGSize.widthToDevice(paddingLeftF); 
		int paddingRight = (int)CGSize.widthToDevice(paddingRightF); 
		int paddingTop = (int)CGSize.heightToDevice(paddingTopF); 
		int paddingBottom = (int)CGSize.heightToDevice(paddingBottomF);
		int newPaddingLeft = paddingLeft;
		int newPaddingRight = paddingRight;
		int newPaddingTop = paddingTop;
		int newPaddingBottom = paddingBottom;
		
		/* Adjust horizontal padding for left, right or center justification */
		int justification = tv.getGravity();
	      	int textWidth = bounds.width();
	      	int width = (int)CGSize.widthToDevice(sizeConstraint.width);
        // Horizontal padding is recomputed only when the text fits inside the padded width. E.g.
        // width 200, padding 10/10, text 80: left gives 10/110; center gives inner width 180, left
        // (180-80)/2+10 = 60, right 200-60-80 = 60.
        if (textWidth < width - paddingLeft - paddingRight) {	
            if ((justification & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                newPaddingLeft = paddingLeft;
                newPaddingRight = width - textWidth - paddingLeft;            	
            } else if ((justification & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                newPaddingRight = paddingRight;
                newPaddingLeft = width - textWidth - paddingRight;
            } else if ((justification & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                int innerWidth = width - paddingLeft - paddingRight;
                newPaddingLeft = ((innerWidth - textWidth) / 2) + paddingLeft;
                newPaddingRight = width - newPaddingLeft - textWidth;
            }
        }
  
		/* Adjust vertical padding for top, bottom, center justification */
        paint = tv.getPaint();
        int textHeight = 0;
        // One line uses the font spacing plus one pixel; otherwise lines are counted by wrapping
        // at the padded width, capped at mMaxLines when it is positive, each line as tall as the
        // text bounds plus one pixel.
        if (textWidth <= width) {
            textHeight = (int)paint.getFontSpacing() + 1;
        } else {
            /* Must calculate how many lines are required given the size constraints */
            int lines = PaintUtilities.numLinesAndIndices(paint, text, width - newPaddingLeft - newPaddingRight, " \t\n", getCharWidths(), null, null, 10000);
            if (mMaxLines > 0 && lines > mMaxLines) {
                lines = mMaxLines;
            }
            textHeight = lines * (bounds.bottom-bounds.top+1);
        }

        int height = (int)CGSize.heightToDevice(sizeConstraint.height);
        // Vertical placement follows the vertical gravity bits, e.g. height 100, no padding, text
        // height 20, centered gives top 40 and bottom 40.
        if ((justification & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            newPaddingTop = paddingTop;
            newPaddingBottom = height - textHeight - paddingTop;
        } else if ((justification & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            newPaddingBottom = paddingBottom;
            newPaddingTop = height - textHeight - paddingBottom;
        } else if ((justification & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            int innerHeight = height - paddingTop - paddingBottom;
            newPaddingTop = ((innerHeight - textHeight) / 2) + paddingTop;
            newPaddingBottom = height - newPaddingTop - textHeight;
        }

        /* Adjust padding */
        tv.setPadding(newPaddingLeft, newPaddingTop, newPaddingRight, newPaddingBottom);
    }
        
    /**
     * RFTextWidget private method
     * Set the view's size based on the given size constraint and text.
     * @param sizeConstraint
     * @param text
     */
    public void setSizeFromTextAndPadding(CGSize sizeConstraint, String text) {
    	TextView	tv = (TextView) mView;
    	
    	CGSize screenSize = sizeConstraint.sizeToDevice();
    	Paint paint = tv.getPaint();
		int paddingLeft = (int)CGSize.widthToDevice(layoutInfo.leftPadding);
		int paddingRight = (int)CGSize.widthToDevice(layoutInfo.rightPadding);
		int paddingTop = (int)CGSize.heightToDevice(layoutInfo.topPadding);
		int paddingBottom = (int)CGSize.heightToDevice(layoutInfo.bottomPadding);

		/* Adjust width */
    	int width = 0;
    	// An explicit width wins. Otherwise the view shrinks to fit one line of text plus padding
    	// plus one pixel, e.g. padding 5/5 and text 42.6 give (int)52.6+1 = 53, or takes the full
    	// constrained width when the text does not fit.
    	if (layoutInfo.widthIsDefined()){
    		float fWidth = settings.getSizeSetting("width", sizeConstraint.width, sizeConstraint.width);
    		width = (int)CGSize.widthToDevice(fWidth);
    	} else {
	    	if (mTextWidth < (screenSize.width - paddingLeft - paddingRight)) {
	    		/* Fit the width to the text plus padding, with one extra pixel */
	    		width = ((int)(paddingLeft + mTextWidth + paddingRight)) + 1;
	    	} else {
	    		width = (int)screenSize.width;
	    	}
    	}
  
		/* Adjust height */
        int textHeight = 0;
        // mTextWidth stays 0 until getTextSizes has run, so unmeasured text always takes the
        // single-line branch.
        if (mTextWidth <= width - paddingLeft - paddingRight) {
            textHeight = (int)paint.getFontSpacing() + 1;
        } else {
            /* Must calculate how many lines are required given the size constraints */
            int lines = PaintUtilities.numLinesAndIndices(paint, text, width - paddingLeft - paddingRight, " \t\n", getCharWidths(), null, null, 10000);
            if (mMaxLines > 0 && lines > mMaxLines) {
                lines = mMaxLines;
            }
            textHeight = (int)(lines * (paint.getFontSpacing() + 1));
        }
    	int height = 0;
    	if (layoutInfo.heightIsDefined()){
    		float fHeight = settings.getSizeSetting("height", sizeConstraint.height, sizeConstraint.height);
    		height = (int)CGSize.heightToDevice(fHeight);
    	} else {
    		// Without an explicit height, the height is the padding plus the computed text height.
    		height = paddingTop + textHeight + paddingBottom;
    	}
		/* Set the view's measured size. */
       	int widthWithSpec = width | View.MeasureSpec.EXACTLY;
    	int heightWithSpec = height | View.MeasureSpec.EXACTLY;
    	mView.measure(widthWithSpec, heightWithSpec);
    }
    
	/**
	 * RFTextWidget internal method
	 * Set the current frame of the underlying view through the base class setFrame().
	 *
	 * @param newFrame The CGRect for the underlying view
	 */
	public void setFrameNotCalled(CGRect newFrame) {
		super.setFrame(newFrame);
	}
	
	/* (non-Javadoc)
	 * @param sizeConstraint is a CGSize that indicates the maximum allowable size
	 * @return the preferred size
	 */
    @Override
    public CGSize getPreferredSizeForLayoutSize(CGSize sizeConstraint) {
    	/* Minimum sizes are from text plus padding */
    	setSizeFromTextAndPadding(sizeConstraint, mText);
    	// The measured size is in device pixels and is converted back to layout units for the
    	// caller.
    	return new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight()).sizeFromDevice();
    }

    /**
     * RFTextWidget internal method
     */
	public void applyLayoutNotCalled() {
		super.applyLayout();
		
		/* Redraw the view */
		if (getView() != null) {
			// Invalidates after layout so the view redraws with its new size and padding.
			getView().invalidate();
		}
	}
	
}
