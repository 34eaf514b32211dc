package app.article.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// SKELETON: to be implemented
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public EndlessScrollListener(GridLayoutManager layoutManager) { }
    public abstract void onLoadMore(int page);
    public void reset() { }
}
