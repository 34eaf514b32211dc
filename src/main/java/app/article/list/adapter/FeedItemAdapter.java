package app.article.list.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import app.util.DateFormatter;
import app.util.DimensionUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * The article list's adapter. Its list starts with a null (the leading row, a spacer) and holds
 * further nulls where ArticleListFragment.insertPlaceholders put ad slots. View types: -2 the
 * leading row, -1 an ad slot, 0 an item filling its row, 1 an item in one grid cell. Ads are a
 * stand-in (no ad network here; noAds stays false): a slot shows a plain placeholder.
 * The lists share one RecycledViewPool, so a view type must mean the same in every adapter: an
 * item's views sit in a frame that takes the item layout of whichever adapter binds it.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * What the lists share, made by MainActivity for each adapter: the dark or light theme.
     */
    public static class Options {
        public final boolean dark;

        public Options(Context context) {
            dark = ((ApplicationContext) context.getApplicationContext()).themeManager.isDark();
        }
    }

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayoutId;
    private final int firstItemLayoutId;
    private final int spacing;
    private final boolean isGrid;
    private final boolean isList;
    private final boolean compact;
    private final Options options;
    private final int columns;
    private final String[] downloadStates;
    private boolean active = true;
    private boolean imagesSkipped = false;
    private int toolbarOffset;

    /**
     * @param module            the list's module, and modulesById: not needed to draw an item
     * @param itemLayoutId      the layout of an item
     * @param firstItemLayoutId the layout of the first item when one item fills each row, or -1
     * @param spacing           px around each card, and the height of the leading row below the
     *                          toolbar offset
     * @param isGrid            items are grid cells: image, title and star only
     * @param isList            plain rows that touch; otherwise each item is a card
     * @param layout            the layout's name: GRID_COMPACT keeps titles to one line
     * @param firstSlotPosition where the first ad slot goes, after the leading row and the first
     *                          row of items: the span count + 1, so more than 2 makes items cells
     */
    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById,
                           int itemLayoutId, int firstItemLayoutId, int spacing, boolean isGrid, boolean isList, String layout, Options options, int firstSlotPosition) {
        this.appContext = (ApplicationContext) context.getApplicationContext();
        this.items = items != null ? items : emptyList();
        this.feedsById = feedsById;
        this.itemLayoutId = itemLayoutId;
        this.firstItemLayoutId = firstItemLayoutId;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.isList = isList;
        this.compact = "GRID_COMPACT".equals(layout);
        this.options = options;
        this.columns = firstSlotPosition - 1;
        this.downloadStates = context.getResources().getStringArray(R.array.download_states);
    }

    private static List<FeedItem> emptyList() {
        List<FeedItem> list = new ArrayList<>();
        list.add(null);
        return list;
    }

    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * A null list shows as empty: only the leading null.
     */
    public void setItems(List<FeedItem> items) {
        this.items = items != null ? items : emptyList();
        notifyDataSetChanged();
    }

    /**
     * The height, in px, of the app bar over the list: the leading row grows by it.
     */
    public void setToolbarOffset(int toolbarOffset) {
        this.toolbarOffset = toolbarOffset;
        notifyItemChanged(0);
    }

    public void addItems(List<FeedItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void updateItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * While the screen is away no images are requested; those left out load when it is back.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active && imagesSkipped) {
            imagesSkipped = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return -2;
        }
        if (getItem(position) == null) {
            return -1;
        }
        return columns > 1 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;
        if (viewType == -1) {
            // Ads are a stand-in: the slot shows a plain placeholder.
            TextView placeholder = new TextView(context);
            placeholder.setText(R.string.ad_placeholder);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundResource(R.color.ad_placeholder);
            view = placeholder;
        } else if (viewType == -2) {
            view = new View(context);
        } else {
            view = new FrameLayout(context);
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                viewType == -1 ? DimensionUtils.dpToPx(context, 60) : viewType == -2 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));
        return viewType >= 0 ? new ItemHolder(view) : new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            if (position == 0) {
                holder.itemView.getLayoutParams().height = spacing + toolbarOffset;
            }
            return;
        }
        ItemHolder h = (ItemHolder) holder;
        int layoutId = position == 1 && firstItemLayoutId != -1 && columns == 1 ? firstItemLayoutId : itemLayoutId;
        if (h.layoutId != layoutId) {
            h.inflate(layoutId);
        }
        boolean dark = options.dark;
        Resources res = appContext.getResources();
        int titleColor = res.getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
        int footerColor = res.getColor(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);

        int margin = isList ? 0 : spacing / 2;
        ((RecyclerView.LayoutParams) h.itemView.getLayoutParams()).setMargins(margin, margin, margin, margin);
        if (isList) {
            h.itemView.setBackground(null);
        } else {
            h.itemView.setBackgroundResource(dark ? R.color.card_background_dark : R.color.card_background_light);
        }

        h.title.setText(item.getTitle());
        h.title.setMaxLines(compact ? 1 : 3);
        // Read items look read: the title takes the footer colour.
        h.title.setTextColor(item.getIsRead() ? footerColor : titleColor);

        Feed feed = item.getFeed() != null ? feedsById.get(item.getFeed().getFeedId()) : null;
        h.feedName.setText(feed != null ? feed.getTitle() : null);
        h.date.setText(item.getPubDate() != null ? DateFormatter.formatDate(appContext, item.getPubDate(), TimeZone.getDefault()) : null);
        h.feedName.setVisibility(isGrid ? View.GONE : View.VISIBLE);
        h.date.setVisibility(isGrid ? View.GONE : View.VISIBLE);
        h.feedName.setTextColor(footerColor);
        h.date.setTextColor(footerColor);
        h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        String link = appContext.settings.resolveUrl(item.getImageLink());
        h.image.setVisibility(link == null ? View.GONE : View.VISIBLE);
        if (link != null && active) {
            h.image.setImageURI(Uri.parse(link));
        } else {
            h.image.setImageURI((Uri) null);
            imagesSkipped |= link != null;
        }

        // The list polls these to redraw a row whose playing state moved on.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playingState;
        String state = null;
        if (item.isPlaying) {
            state = res.getString(R.string.playing);
        } else if (item.DownloadState >= 0 && item.DownloadState < downloadStates.length) {
            state = downloadStates[item.DownloadState];
        } else if (isPlayed(item)) {
            state = res.getString(R.string.played);
        }
        h.state.setText(state);
        h.state.setTextColor(footerColor);
        h.state.setVisibility(state == null ? View.GONE : View.VISIBLE);
        h.progress.setVisibility(item.DownloadState == Download.STATE_DOWNLOADING ? View.VISIBLE : View.GONE);
        h.progress.setProgress((int) item.PercentDownloaded);
    }

    /**
     * Played, as the list's played toggle sets it: at the end of a known duration, or at 1 without one.
     */
    private static boolean isPlayed(FeedItem item) {
        Integer duration = item.getEnclosureDuration();
        Integer position = item.getEnclosureCurrentPosition();
        return position != null && position > 0 && (duration == null || duration == 0 || position.equals(duration));
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        int layoutId;
        SimpleDraweeView image;
        TextView title;
        TextView feedName;
        TextView date;
        TextView star;
        TextView state;
        ProgressBar progress;

        ItemHolder(View frame) {
            super(frame);
        }

        void inflate(int layout) {
            FrameLayout frame = (FrameLayout) itemView;
            frame.removeAllViews();
            LayoutInflater.from(frame.getContext()).inflate(layout, frame, true);
            layoutId = layout;
            image = frame.findViewById(R.id.image);
            title = frame.findViewById(R.id.title);
            feedName = frame.findViewById(R.id.feed_name);
            date = frame.findViewById(R.id.date);
            star = frame.findViewById(R.id.star);
            state = frame.findViewById(R.id.download_state);
            progress = frame.findViewById(R.id.download_progress);
        }
    }
}
