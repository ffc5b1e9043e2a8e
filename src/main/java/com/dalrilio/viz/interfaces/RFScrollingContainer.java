/*
 * Contract for a container that scrolls its contents, possibly page by page: it reports page size,
 * orientation, contents size and current page, answers whether a scroll would happen, and takes
 * edge notices.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.listeners.TouchInterceptor;

public abstract interface RFScrollingContainer
{
    public abstract int getPageSize();
    public abstract int getOrientation();
    public abstract int getContentsWidth();
    public abstract int getContentsHeight();
    public abstract void handleBounds(boolean atLeft, boolean atRight, boolean atTop, boolean atBottom);
    public abstract boolean canScroll();
    public abstract boolean willScroll(int dx, int dy);
    public abstract boolean isPageScrolling();
    public abstract int getCurrentPageIndex();
    public abstract TouchInterceptor getTouchInterceptor();
}
