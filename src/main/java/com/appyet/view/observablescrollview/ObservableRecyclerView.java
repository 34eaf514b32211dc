package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import androidx.recyclerview.widget.RecyclerView;

// SKELETON: to be implemented
public class ObservableRecyclerView extends RecyclerView {
    public ObservableRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) { }
}
