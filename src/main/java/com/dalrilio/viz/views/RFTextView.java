/*
 * A TextView that keeps its RFTextWidget in the view tag and draws the widget's text itself,
 * wrapped to the width inside the padding, before letting the widget paint on top. The current
 * text colour is copied into the paint on each draw, so the wrapped text follows the view's colour
 * state.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFTextView extends TextView  implements RFWidgetHolder {
    protected final String TAG = "RFTextView";

    public RFTextView(RFWidget widget, Context context) {
        super(context);
        this.setTag(widget);
        // need to left justify text so it fits tightly into available rect
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    public RFWidget getWidget() {
        RFWidget widget = (RFWidget) this.getTag();
        return widget;
    }

     protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RFTextWidget rfWidget = (RFTextWidget) getWidget();
        Paint textPaint = getPaint();
        int currentTextColor = getCurrentTextColor();
        textPaint.setColor(currentTextColor);
        // Width available for wrapping once left and right padding are removed; e.g. a 200-pixel
        // view with 10 pixels of padding on each side wraps at 180.
        float w = (getWidth() - (getPaddingLeft() + getPaddingRight()));
        PaintUtilities.drawWrappedText(this, this.getGravity(), canvas, textPaint, rfWidget.getText(), w, rfWidget.getCharWidths());
        rfWidget.draw(canvas);
    }

    protected void onMeasureNotCalled(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

}
