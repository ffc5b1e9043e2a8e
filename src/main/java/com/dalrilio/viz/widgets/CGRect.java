/*
 * A rectangle built from a CGSize and a CGPoint, with helpers that return new adjusted rectangles;
 * only offset changes a rectangle in place. Device conversion scales origin and size separately
 * through the point and size conversions, each of which rounds up.
 */
package com.dalrilio.viz.widgets;

public class CGRect {
    protected static String TAG = "CGRect";
    public CGSize size;
    public CGPoint origin;

    /**
     * Copies the size and origin objects, so changes to the new rectangle never reach the source.
     */
    public CGRect(CGRect rfRect) {
        this.size = new CGSize(rfRect.size);
        this.origin = new CGPoint(rfRect.origin);
    }

    public CGRect(float x, float y, float width, float height) {
        this.size = new CGSize(width, height);
        this.origin = new CGPoint(x, y);
    }

    public CGRect(double x, double y, double width, double height) {
        this.size = new CGSize(width, height);
        this.origin = new CGPoint(x, y);
    }

    public CGRect(CGPoint contentOffset, CGSize contentSize) {
        this.size = new CGSize(contentSize);
        this.origin = new CGPoint(contentOffset);
    }

    public void offset(float x, float y) {
        origin.x += x;
        origin.y += y;
    }

    public static CGRect CGRectIntegral(CGRect rect) {
        // The origin rounds up and the size rounds down, so (1.2, 3.7, 10.9, 5.5) becomes (2, 4,
        // 10, 5).
        return new CGRect(Math.ceil(rect.origin.x), Math.ceil(rect.origin.y), Math.floor(rect.size.width), Math.floor(rect.size.height));
    }

    public static float getMaxX(CGRect rect) {
        // Taking the larger value means a negative width cannot give a right edge left of the
        // origin.
        return Math.max(rect.origin.x, rect.origin.x + rect.size.width);
    }

    public static float getMaxY(CGRect rect) {
        return Math.max(rect.origin.y, rect.origin.y + rect.size.height);
    }

    public String toString() {
        return "(" + origin.x + ", " + origin.y + ", " + size.width + ", " + size.height + ")";
    }

    public CGRect sizeToDevice() {
        return new CGRect(origin.sizeToDevice(), size.sizeToDevice());
    }

    public CGRect sizeFromDevice() {
        return new CGRect(origin.sizeFromDevice(), size.sizeFromDevice());
    }

    public CGRect inset(float left, float top, float right, float bottom) {
        // Each pair of sides is taken from the matching dimension; e.g. insetting (0, 0, 100, 50)
        // by 5 on every side gives (5, 5, 90, 40), and insets larger than the size give negative
        // sizes.
        float widthInset = right + left;
        float heightInset = top + bottom;

        return new CGRect(origin.x + left, origin.y + top, size.width - widthInset, size.height - heightInset);
    }

    public CGRect shift(float x, float y) {
        return new CGRect(origin.x + x, origin.y + y, size.width, size.height);
    }

    public boolean equals(CGRect rect) {
        return ((rect.size.equals(size)) && (rect.origin.equals(origin)));
    }

}
