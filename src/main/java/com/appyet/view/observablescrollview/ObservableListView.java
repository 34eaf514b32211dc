package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports its touches and scrolls to ObservableScrollViewCallbacks.
 */
public class ObservableListView extends ListView {
    private final TouchDirection touchDirection = new TouchDirection(this);

    public ObservableListView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        touchDirection.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchDirection.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    // AbsListView calls this after each scroll of its rows.
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        touchDirection.onScroll(computeVerticalScrollOffset());
    }
}
