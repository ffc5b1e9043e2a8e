/*
 * A mutable float width and height with the same virtual-to-device scaling as CGPoint, rounded up,
 * and an in-place proportional fit. The conversions return new sizes, while
 * constrainProportionally changes this size and reports whether it did.
 */
package com.dalrilio.viz.widgets;

import com.dalrilio.viz.LoadView;

public class CGSize {
    public float width;
    public float height;

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public CGSize(CGSize rfSize) {
        this.width = rfSize.width;
        this.height = rfSize.height;
    }

    public CGSize(double width, double height) {
        this.width = (float) width;
        this.height = (float) height;
    }

    public String toString() {
        return "(" + width + ", " + height + ")";
    }

    public static float heightFromDevice(float height) {
        float  virtualDeviceHeight = LoadView.getVirtualDisplayHeight();
        return (float)  Math.ceil((height * virtualDeviceHeight) / LoadView.getDisplayHeight());
    }

    public static float widthFromDevice(float width) {
        float virtualDeviceWidth = LoadView.getVirtualDisplayWidth();
        return (float) Math.ceil((width * virtualDeviceWidth) / LoadView.getDisplayWidth());
    }
    
    public static float heightToDevice(float height) {
        float  virtualDeviceHeight = LoadView.getVirtualDisplayHeight();
        // E.g. with a virtual height of 480 and a device height of 800, a virtual height of 50
        // becomes ceil(800*50/480) = ceil(83.33) = 84.
        return (float)  Math.ceil((LoadView.getDisplayHeight() * height) / virtualDeviceHeight);
    }

    public static float widthToDevice(float width) {
        float virtualDeviceWidth = LoadView.getVirtualDisplayWidth();
        return (float) Math.ceil((LoadView.getDisplayWidth() * width) / virtualDeviceWidth);
    }

    public CGSize sizeFromDevice() {
        return new CGSize(CGSize.widthFromDevice(width), CGSize.heightFromDevice(height));
    }

    public CGSize sizeToDevice() {
        return new CGSize(CGSize.widthToDevice(width), CGSize.heightToDevice(height));
    }

    public boolean equals(CGSize size) {
        return ((size.width == width) && (size.height == height));
    }

    /**
     * Scales both dimensions by one factor, first to fit the width and then, if the height still
     * overflows, to fit the height; e.g. 200x100 within 100x30 becomes 100x50 after the width step
     * and 60x30 after the height step, returning true. A size already within bounds is left as it
     * is and returns false.
     */
    public boolean constrainProportionally(CGSize bounds) {
        float ratio = 1;
        boolean fChanged = false;

        //
        // don't do anything if bounds permits width
        //
        if (bounds.width < width) {
            ratio = bounds.width / width;
            width *= ratio;
            height *= ratio;
            fChanged = true;
        }
        //
        // if bounds permits height, don't do anything
        //
        if (bounds.height < height) {
            ratio = bounds.height / height;
            width *= ratio;
            height *= ratio;
            fChanged = true;
        }

        return fChanged;
    }

}
