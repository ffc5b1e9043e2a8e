/*
 * Mutable holder for four side insets, read and written directly through public fields.
 */
package com.dalrilio.viz.widgets;

/**
 * The padding of a layout widget's four sides, in virtual pixels. Sides that are not set stay 0.
 */
public class RFWidgetPadding {
	public float left;
	public float top;
	public float right;
	public float bottom;
}
