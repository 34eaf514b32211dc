package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// SKELETON: to be implemented
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setSwipeableChildren(int... ids) { }
}
