package app.article.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within THRESHOLD positions of the end,
 * once for each item count: a page that adds nothing asks no more until reset.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 10;
    private final GridLayoutManager layoutManager;
    private int page = 0;
    private int askedAtCount = -1;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        if (count != askedAtCount && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count) {
            askedAtCount = count;
            page++;
            onLoadMore(page);
        }
    }

    /**
     * For a list loaded afresh: paging starts again at page 1.
     */
    public void reset() {
        page = 0;
        askedAtCount = -1;
    }
}
