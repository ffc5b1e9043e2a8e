/*
 * A FrameLayout holding its RFWidget in the view tag, plus static helpers that stroke rectangles
 * onto any view's canvas. Each draw strokes the widget's border when the widget asks for one, then
 * calls the widget's after-appearing handlers, so that call comes after the drawing on every draw.
 * The helpers build a BorderShapeDrawable, set its stroke paint and bounds, and draw it; that
 * drawable only strokes and never fills.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFView extends FrameLayout  implements RFWidgetHolder {
    protected static final String TAG = "RFView";

    public RFView(RFWidget widget, Context context) {
        super(context);
        this.setTag(widget);
    }

    public RFWidget getWidget() {
        RFWidget widget = (RFWidget) this.getTag();
        return widget;
    }

	// check if there are no other children of this view then this view
	static public boolean soleChild(View v) {
		// A view with no parent counts as a sole child; otherwise its parent must hold exactly one
		// child, which can only be this view.
		ViewGroup p = (ViewGroup) v.getParent();		
		return ((p == null) || (p.getChildCount() == 1));
	}
	
    /**
     * Strokes a one-pixel rectangle along the padding edges; e.g. a 100x50 view with padding 5 all
     * round gets bounds (5, 5, 95, 45).
     */
    static public void drawPaddding(View v, Canvas canvas, int paddingColor) {
        BorderShapeDrawable rect = new BorderShapeDrawable(new RectShape());
        int w = v.getWidth();
        int h = v.getHeight();

        Paint paint = rect.getStrokePaint();
        paint.setColor(paddingColor);
        paint.setStrokeWidth(1);
        rect.setBounds(v.getPaddingLeft(), v.getPaddingTop(), w - v.getPaddingRight(), h - v.getPaddingBottom());
        rect.draw(canvas);

	}
	
    // draws a stroked border, optionally with rounded corners, inset by the border width
    static public void drawBorder(View v, Canvas canvas, int strokeWidth, int strokeColor, int radius) {

        if (strokeWidth == 0) {
            return;   // zero border width means draw nothing
        }
        BorderShapeDrawable rect;
        if (radius == 0) {
            rect = new BorderShapeDrawable(new RectShape());
        }
        else {
            // RoundRectShape takes eight values, an x and a y radius for each of the four corners,
            // so all eight get the same radius.
            float [] cornerRadius = new float [8];
        
            for (int i=0; i<cornerRadius.length; i++) {
                cornerRadius[i] = radius; 
            }
    
            rect = new BorderShapeDrawable(new RoundRectShape(cornerRadius, null, null)); 
       
        }
 
        int w = v.getWidth();

        int h = v.getHeight();

        Paint paint = rect.getStrokePaint();

        paint.setColor(strokeColor);

        paint.setStrokeWidth(strokeWidth);
        int inset = strokeWidth;
        // Left and top are inset by the stroke width, while right and bottom are pulled in by
        // twice that plus one pixel; e.g. width 2 on a 100x60 view gives bounds (2, 2, 95, 55).
        rect.setBounds(inset, inset, w-(inset*2 + 1), h-(inset*2 + 1));
        rect.draw(canvas);   
    }

	
     protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RFWidget rfWidget = getWidget();
        if (rfWidget.shouldDrawBorder()) {
            drawBorder(this, canvas, rfWidget.getBorderWidth(), rfWidget.getBorderColor(), rfWidget.getBorderRadius());
        }
        // need to execute any actions that need running only after drawing is done (e.g. after-appearing)
        getWidget().executeAppearedHandlers();
     }

    /**
     * Same as drawPaddding except the stroke width stays at the new paint's default of 0, a
     * hairline.
     */
    static public void drawPadding(View v, Canvas canvas, int paddingColor) {
        BorderShapeDrawable rect = new BorderShapeDrawable(new RectShape());
        int w = v.getWidth();
        int h = v.getHeight();

        Paint paint = rect.getStrokePaint();
        paint.setColor(paddingColor);
        rect.setBounds(v.getPaddingLeft(), v.getPaddingTop(), w - v.getPaddingRight(), h - v.getPaddingBottom());
        rect.draw(canvas);

	}

    private static class BorderShapeDrawable extends ShapeDrawable {
    	/**
    	 * Anti-aliased paint that does all the drawing; callers set its colour and width through
    	 * getStrokePaint.
    	 */
    	private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    	public BorderShapeDrawable(Shape s) {
    		super(s);
    		// only thing being stroked
			mStrokePaint.setStyle(Paint.Style.STROKE);
    	}

    	/**
    	 * Draws the shape with the stroke paint only, ignoring the fill paint.
    	 */
    	@Override
    	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
    		shape.draw(canvas, mStrokePaint);
    	}

        public Paint getStrokePaint() {
            return mStrokePaint;
        }

    }	
}
