/*
 * A mutable float point with conversions between virtual and device coordinates, scaling each axis
 * by the ratio of the virtual display size to the device display size reported by LoadView and
 * rounding up. The instance conversions return new points and leave this one unchanged.
 */
package com.dalrilio.viz.widgets;

import com.dalrilio.viz.LoadView;

public class CGPoint {
    public float x;
    public float y;

    public CGPoint(CGPoint  rfPoint) {
        this.x = rfPoint.x;
        this.y = rfPoint.y;
    }
    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public CGPoint(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }

    public static float yFromDevice(float y) {
        float virtualDeviceHeight = LoadView.getVirtualDisplayHeight();
        // E.g. with a virtual height of 480 and a device height of 800, device y 100 becomes
        // ceil(100*480/800) = 60.
        return (float) Math.ceil((y * virtualDeviceHeight) / LoadView.getDisplayHeight());
    }

    public static float xFromDevice(float x) {
        float virtualDeviceWidth = LoadView.getVirtualDisplayWidth();
        return (float) Math.ceil((x * virtualDeviceWidth) / LoadView.getDisplayWidth());
    }

    public static float yToDevice(float y) {
        float virtualDeviceHeight = LoadView.getVirtualDisplayHeight();
        return (float) Math.ceil((LoadView.getDisplayHeight() * y) / virtualDeviceHeight);
    }

    public static float xToDevice(float x) {
        float  virtualDeviceWidth = LoadView.getVirtualDisplayWidth();
        return (float) Math.ceil((LoadView.getDisplayWidth() * x) / virtualDeviceWidth);
    }


    public CGPoint sizeFromDevice() {
        return new CGPoint(CGPoint.xFromDevice(x), CGPoint.yFromDevice(y));
    }

    public CGPoint sizeToDevice() {
        return new CGPoint(CGPoint.xToDevice(x), CGPoint.yToDevice(y));
    }

    /**
     * This takes a CGPoint, so it overloads rather than overrides Object.equals; calls through an
     * Object reference compare identity instead of coordinates.
     */
    public boolean equals(CGPoint point) {
        return ((point.x == x) && (point.y == y));
    }
}
