/*
 * Wraps an editable text view as a widget. Tag properties set masking, keyboard type, a length
 * limit, a hint and auto-grow, and a text watcher runs the widget's text-changed actions on each
 * edit. createView builds the RFEditText and attaches the watcher, and addActions attaches one
 * only when none is attached yet. The methods below cast mView to EditText, so they assume
 * createView has run. Sizing applies padding, may switch the view to multiple lines when the text
 * is wider than the layout, and measures against the layout size; the text can be read back as a
 * form value or kept as a text tag.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFEditText;

import java.util.ArrayList;
import java.util.List;

public class RFTextInputWidget extends RFTextWidget {
	/**
	 * True once a watcher is attached; it stops a second watcher from running every text-changed
	 * action twice.
	 */
	protected boolean mfAddedTextChangedListener;
    /**
     * Lets measuring switch to multiple lines, and makes each edit refresh the ancestor layout.
     */
    protected boolean mfAutoGrowSize = true;
    /**
     * -1 means no length limit; getPropertiesInternal then leaves max-length untouched.
     */
    protected int     mMaxLength = -1;

    /**
     * The left padding is in layout units; getPreferredSizeForLayoutSize converts it to device
     * units before measuring.
     */
    public RFTextInputWidget(Activity activity, boolean fAssignTagValues, String Name, List<RFObject> objectList) {
        super(activity,Name,objectList);

        mfAddedTextChangedListener = false;

        mName = Name;

        if (fAssignTagValues)
            createView(activity);

        layoutInfo.leftPadding = 10;
    }

    public void createView(Context context) {
        mView = new RFEditText(this,context);

        // This watcher is attached to every view, so addActions attaches no second one.
        RFTextWatcher textChangedListener = new RFTextWatcher(this, mObjectList);
    	((RFEditText)mView).addTextChangedListener(textChangedListener);
    	mfAddedTextChangedListener = true;
    }


    /**
     * The superclass consumes its tags first. The remaining ones are applied straight to the view,
     * and unknown tags are returned.
     */
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
        List<TagValue> restValues = super.setPropertiesInternal(tagValues, fAddShortcodes, fExecute);

        EditText editText = (EditText)mView;
        ArrayList<TagValue> remainingTagValues = new ArrayList<TagValue>();

        for (int iProp = 0; iProp < restValues.size(); iProp++) {
            TagValue tagValue = restValues.get(iProp);

            // true sets a password input type with suggestions off plus a transformation that
            // masks each character; false removes the masking and restores plain text input.
            if (tagValue.mTag.equals("protected")) {
                boolean fProtected = Utility.getBoolean(tagValue.mValue);

                if (fProtected) {
                	editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                	 editText.setTransformationMethod(new PasswordTransformationMethod());
                }
                else {
                	editText.setTransformationMethod(null);
                	editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
            else if (tagValue.mTag.equals("keyboard-type")) {
                if (tagValue.mValue.equals("number")) {
                	editText.setKeyListener(new DigitsKeyListener());
                }
                else if (tagValue.mValue.equals("email")) {
                	editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }
                else if (tagValue.mValue.equals("url")) {
                	editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
                }
                else if (tagValue.mValue.equals("default")) {
                	editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, true));
                }
            }
            else if (tagValue.mTag.equals("max-length")){
            	// A limit replaces every existing filter with one length filter; for example "20"
            	// caps input at 20 characters. -1 instead removes only the length filters.
            	mMaxLength = Integer.parseInt(tagValue.mValue);
            	if ( mMaxLength != -1 ) {
            	  InputFilter[] FilterArray = new InputFilter[1];
            	  FilterArray[0] = new InputFilter.LengthFilter(mMaxLength);
            	  editText.setFilters(FilterArray);
            	}
            	else {
            		// Remove only length filters, keep all other filters in their order
            		int filterIndex;
                    int resultFilterIndex=0;

            		// Compacts in place: kept filters slide to the front of the same array, then
            		// are copied into an array of exact size. For example [Length, A, Length, B]
            		// leaves A and B at indices 0 and 1, resultFilterIndex is 2, and the result is
            		// [A, B].
            		InputFilter[] FilterArray = editText.getFilters();
            		if ( FilterArray != null && FilterArray.length !=0  ) {
            			for(filterIndex=0; filterIndex < FilterArray.length; filterIndex++) {
            				if ( FilterArray[filterIndex] instanceof InputFilter.LengthFilter == false ) {
            					FilterArray[resultFilterIndex++] = FilterArray[filterIndex];
            				}
            			}
            		
            			InputFilter[] resultFilterArray = new InputFilter[resultFilterIndex];
            		
            			for(filterIndex=0; filterIndex<resultFilterArray.length; filterIndex++) {
            				resultFilterArray[filterIndex] = FilterArray[filterIndex];
            			}
            		
            			editText.setFilters(resultFilterArray);
            		}
            	}
            }
            else if (tagValue.mTag.equals("placeholder-text")){
            	editText.setHint(tagValue.mValue);
            }
            else if (tagValue.mTag.equals("auto-grow-size")){
            	mfAutoGrowSize = Utility.getBoolean(tagValue.mValue);
            }
            else {
                remainingTagValues.add(tagValue);
            }
        }

        return remainingTagValues;
    }

    
    /**
     * Fills in the live placeholder-text and max-length values and consumes both tags; other tags
     * are returned.
     */
    public List<TagValue> getPropertiesInternal(List<TagValue> tagValues) {
        List<TagValue> restValues = super.getPropertiesInternal(tagValues);

        ArrayList<TagValue> remainingTagValues = new ArrayList<TagValue>();

        EditText editText = (EditText)mView;

        for (int iProp = 0; iProp < restValues.size(); iProp++) {
            TagValue tagValue = restValues.get(iProp);

            if (tagValue.mTag.equals("placeholder-text")) {
            	// With no placeholder, the tag keeps its incoming value but is still consumed.
            	if (editText.getHint() != null)
            		tagValue.mValue = editText.getHint().toString();
            }
            else if (tagValue.mTag.equals("max-length")) {
            	if ( mMaxLength != -1 ) 
            		tagValue.mValue = Integer.toString(mMaxLength);            
            }
            else {
                remainingTagValues.add(tagValue);
            }
        }
        return remainingTagValues;
    }

    
    /**
     * Returns the number of text-changed actions only when it attaches the watcher itself. When
     * createView has already attached one, it returns 0.
     */
    public int addActions(List<RFObject> objectList) {
        int numberOfActionsAdded = 0;

        if (!mfAddedTextChangedListener) {
            numberOfActionsAdded = countMatchingActions("text-changed");
            if (numberOfActionsAdded != 0) {
                RFTextWatcher textChangedListener = new RFTextWatcher(this, objectList);
            	
            	((RFEditText)mView).addTextChangedListener(textChangedListener);

                mfAddedTextChangedListener = true;
            }
        }

        return numberOfActionsAdded;
    }

    public void setText(String text) {
        // mText keeps the text set, for the character widths that RFTextWidget measures from it.
        mText = text;
        EditText editText = (EditText)mView;
        editText.setText(text);
    }

    /**
     * Reads the live text from the view, so edits made by the user are included, not just the
     * value last stored in mText.
     */
    public String getText()
    {
        EditText editText = (EditText)mView;
        return editText.getText().toString();
    }

    /**
     * Returns the size in layout units; the measuring itself happens in device pixels.
     */
    public CGSize       getPreferredSizeForLayoutSize(CGSize layoutSize)
    {
    	RFEditText editText = (RFEditText)mView;
    	
    	// ulPadding holds left/top and lrPadding holds right/bottom. They are applied in device
    	// units before measure, so the measured size includes them.
    	CGSize ulPadding = new CGSize(layoutInfo.leftPadding, layoutInfo.topPadding);

        CGSize ulPaddingDevice = ulPadding.sizeToDevice();

        CGSize lrPadding = new CGSize(layoutInfo.rightPadding, layoutInfo.bottomPadding);

        CGSize lrPaddingDevice = lrPadding.sizeToDevice();

        mView.setPadding((int)ulPaddingDevice.width,(int)ulPaddingDevice.height, (int)lrPaddingDevice.width, (int)lrPaddingDevice.height);

        CGSize layoutSizeDevice = layoutSize.sizeToDevice();

        // The pixel width of the current text, set against the layout width in device units.
        float textwidth = editText.getPaint().measureText(getText());

    	// Wrapping is turned on only for auto-grow with a fixed width and a free height, so the
    	// view grows taller instead of wider. It is never turned back to single line here.
    	if (textwidth > layoutSizeDevice.width) {
        	if (mfAutoGrowSize && layoutInfo.widthIsDefined() && !layoutInfo.heightIsDefined()) {
        		editText.setSingleLine(false);        		
        	}                
        }

        // An unbounded width (FLT_MAX) is measured AT_MOST, any other width EXACTLY; height is
        // always AT_MOST. Each mode is ORed with its size, as MeasureSpec.makeMeasureSpec does for
        // sizes within range.
        int widthMeasureSpec = (layoutSize.width == RFLayoutWidget.FLT_MAX) ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;                    
        int heightMeasureSpec = View.MeasureSpec.AT_MOST;                    

        mView.measure(widthMeasureSpec | (int)layoutSizeDevice.width, heightMeasureSpec | (int)layoutSizeDevice.height);

        Log.d("RFTextWidget", "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() + ")");

        return new CGSize(mView.getMeasuredWidth(),mView.getMeasuredHeight()).sizeFromDevice();
    }

    /**
     * Gives the same live text as getText.
     */
    public String getFormValue()
    {
    	RFEditText editText = (RFEditText)mView;
    
        return editText.getText().toString();
    }


    /**
     * Left empty, so no touch listener is attached to the input.
     */
    public void setOnTouchListener(List<RFObject> objectList) {

    }


    /**
     * Stores the current text as a text tag so the value can be applied again later.
     */
    public void retainValue() {
        TagValue textTagValue = new TagValue("text", getText());
        this.addTagValue(textTagValue);
    }

    /**
     * Only onTextChanged acts; the before and after callbacks are empty.
     */
    public class RFTextWatcher implements TextWatcher {
    	protected RFTextInputWidget mRFTextInputWidget;
    	protected List<RFObject> mObjectList;
    	
    	public RFTextWatcher(RFTextInputWidget rfTextInputWidget,List<RFObject> objectList) {
    		mRFTextInputWidget = rfTextInputWidget;
    		mObjectList = objectList;
    	} 
    	
    	public void afterTextChanged(Editable edittext) {
    		
    	}
    	
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		/**
		 * Runs the text-changed actions on every change. With auto-grow on, it refreshes the
		 * ancestors so the layout measures again and can grow with the text.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            mRFTextInputWidget.executeMatchingActions("text-changed", mObjectList);
            if(mfAutoGrowSize)
                mRFTextInputWidget.refreshAncestorList(null);
		}
    	
		/**
		 * Not part of TextWatcher. It runs the same text-changed actions and logs any exception
		 * instead of passing it to the caller.
		 */
		public void onClick(View view)
	    {
	       try {
                mRFTextInputWidget.executeMatchingActions("text-changed", mObjectList); 
	       }
	       catch(Exception ex) {
	    	   Utility.LogException("RFTextWidget", ex);
	       }
	    }
	}
}
