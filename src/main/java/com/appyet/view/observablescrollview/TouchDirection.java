package com.appyet.view.observablescrollview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports a scrolling view's touches and scrolls to its callbacks. A touch that ends more than the
 * touch slop above where it began is UP (the content went towards the end), below it DOWN, else STOP.
 */
class TouchDirection {
    private final int slop;
    ObservableScrollViewCallbacks callbacks;
    private float downY;
    private boolean dragging;
    private boolean firstScroll;

    TouchDirection(View view) {
        slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    void onTouch(MotionEvent ev) {
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = true;
                firstScroll = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float moved = ev.getY() - downY;
                callbacks.onUpOrCancelMotionEvent(moved < -slop ? ScrollState.UP : moved > slop ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }

    void onScroll(int scrollY) {
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
        }
    }
}
