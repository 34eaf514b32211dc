package app.article.list.adapter;

import android.content.Context;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import java.util.Hashtable;
import java.util.List;

// SKELETON: to be implemented
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static class Options {
        public Options(Context context) { }
    }

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById,
                           int itemLayoutId, int headerLayoutId, int spacing, boolean isGrid, boolean showDescription, String layout, Options options, int spanCount) { }
    public FeedItem getItem(int position) { return null; }
    public List<FeedItem> getItems() { return null; }
    public void setItems(List<FeedItem> items) { }
    public void addItems(List<FeedItem> items) { }
    public void updateItem(FeedItem item) { }
    public void removeItem(FeedItem item) { }
    public void setActive(boolean active) { }
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
    @Override public int getItemCount() { return 0; }
}
