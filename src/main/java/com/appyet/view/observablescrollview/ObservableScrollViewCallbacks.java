/*
 * TouchDirection calls these methods with the touches and scrolls that an observable list reports.
 */
package com.appyet.view.observablescrollview;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
