package com.dalrilio.viz.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Spinner that keeps its RFSelectorWidget in the view tag and stores the selected position in that
 * widget.
 */
public class RFSelector extends Spinner implements RFWidgetHolder {
    protected final String TAG = "RFSelector";

    public RFSelector(RFWidget widget, Context context) {
        super(context);
        this.setTag(widget);
    }

    public RFWidget getWidget() {
        RFWidget widget = (RFWidget) this.getTag();
        return widget;
    }


    @Override
    public void setSelection(int position) {
        // lays the chosen row out at once: the RF layout never measures the Spinner again, so a
        // layout request alone would leave the old row showing
        super.setSelection(position, false);
        RFSelectorWidget selectorWidget = (RFSelectorWidget) getWidget();
        // Mirrors the position into the widget, because getSelectedItemPosition() reads it back
        // from there.
        selectorWidget.setSelectedItem(position);
    }

    @Override
    public int getSelectedItemPosition() {
        // Answers from the widget rather than from the Spinner's own state.
        RFSelectorWidget selectorWidget = (RFSelectorWidget) getWidget();
        return selectorWidget.getSelectedItem();
    }

    // the dialog of choices, which hands the user's pick to onClick below
    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext()).setSingleChoiceItems((ListAdapter) getAdapter(), getSelectedItemPosition(), this).show();
        return true;
    }

    // handler for when the user picks an item from the dialog
    public void onClick(DialogInterface dialog, int which) {
        // The selection is stored before the actions run, so "item-selected" handlers see the new
        // item.
        setSelection(which);
        dialog.dismiss();
        getWidget().executeMatchingActions("item-selected", getWidget().getObjectList());
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RFWidget rfWidget = getWidget();
        rfWidget.draw(canvas);
    }
 }
