package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// SKELETON: to be implemented
public class ObservableListView extends ListView {
    public ObservableListView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) { }
}
