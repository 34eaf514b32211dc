/*
 * Touches pass through TouchDirection before the normal dispatch, and each scroll reports the
 * view's vertical offset. As a result, the callbacks set through setScrollViewCallbacks see the
 * drag start, the direction when the finger lifts, and every scroll position.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its touches and scrolls to ObservableScrollViewCallbacks.
 */
public class ObservableRecyclerView extends RecyclerView {
    private final TouchDirection touchDirection = new TouchDirection(this);

    public ObservableRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        touchDirection.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchDirection.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // computeVerticalScrollOffset gives the whole offset from the top, not dy, so callbacks
        // get a position rather than a step.
        touchDirection.onScroll(computeVerticalScrollOffset());
    }
}
