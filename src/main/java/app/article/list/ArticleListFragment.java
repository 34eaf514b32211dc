/*
 * Shows a list of feed items for one module, the whole library, a search, a feed group, a stored
 * query, downloads, media, or a live preview of a remote feed link, chosen from the fragment
 * arguments in onActivityCreated. ReloadItemsTask fetches the first block on a background thread,
 * rebuilds the shared module and feed lookup tables, inserts null slots, and puts a null row at
 * index 0; applyLayout then builds the adapter and a GridLayoutManager whose shape follows the
 * module's layout name. EndlessScrollListener pulls further 50-item pages through LoadItemsTask,
 * whose offsets depend on loadedItemCount and pageIndex. Per-item actions (star, read, played,
 * delete, download) run as BackgroundTasks that write the database and refresh one row or reload
 * the list. onResume registers a download receiver, a bottom-sheet callback and a one-second row
 * poll, and onPause removes all three.
 */
package app.article.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.FAHAD780.anime.news.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.article.core.Constants.DisplayType;
import app.core.common.Constants.PageType;
import app.article.data.ThemeHelper;
import app.article.feed.parser.AtomFetcher;
import app.article.feed.parser.FetchResult;
import app.article.feed.parser.RdfFetcher;
import app.article.feed.parser.RssFetcher;
import app.util.ColorParser;
import app.util.DimensionUtils;
import app.util.ErrorLogger;
import app.article.list.adapter.FeedItemAdapter;
import app.article.model.FeedGroupData;
import app.article.receiver.DownloadReceiver;
import app.article.receiver.SyncRequestListener;
import app.article.ui.ItemBottomSheetDialog;
import app.article.ui.MenuSheetView;
import app.article.ui.RefreshListener;
import app.common.BackgroundTask;
import app.common.BackgroundTask.TaskStatus;
import app.common.MenuIconTinter;
import app.article.util.ModuleTitles;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own listener for the search view, swipe refresh, scroll gestures, sync broadcasts,
 * refresh requests and the layout chooser. Almost every one of these callbacks ends in
 * reloadItems, applyLayout or one of the inner BackgroundTasks, so those three are where list
 * state actually changes.
 */
public class ArticleListFragment extends Fragment implements SyncRequestListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, RefreshListener, LayoutChooserDialog.LayoutListener {

    /**
     * Replaced by a new instance on each onResume and unregistered in onPause; its broadcasts
     * reach onBroadcastReceived, which reloads the list only while the fragment is visible.
     */
    public DownloadReceiver downloadReceiver;
    public static final Uri placeholderUri = Uri.parse("assets://html/pixel.webp");
    public ObservableRecyclerView recyclerView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public TextView emptyView;
    /**
     * Single-flight guard for full reloads: reloadItems starts a new ReloadItemsTask only when
     * this is null or FINISHED, and onPostExecute sets it back to null after a normal completion.
     */
    public ReloadItemsTask loadTask;
    /**
     * Null for the All list, which is built without arguments. When arguments carry "DisplayType",
     * it is read with getLong, so a missing "ModuleId" key becomes 0 rather than null.
     */
    public Long moduleId = null;
    public Module module;
    public AppBarLayout appBarLayout;
    public RelativeLayout tabFrame;
    public TabLayout tabLayout;
    public TextView searchTitleView;
    public MenuItem searchMenuItem = null;
    /**
     * Its list always begins with a null row at index 0 and, when appContext.noAds is false, holds
     * further null slots between items. An item count of 1 therefore means no real items, and
     * several places switch to emptyView on that value.
     */
    public FeedItemAdapter adapter;
    /**
     * Filled by ReloadItemsTask and then assigned to appContext.metadataStore.feedsById, so both
     * references point to the same table; ResolveModuleTask resolves an item's feed through it.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Only ever added to or cleared by ReloadItemsTask; entries for modules that disappear from
     * the database stay until the database returns a null module list.
     */
    public Hashtable<Long, Module> modulesById;
    /**
     * Id of the first fully visible item, captured in onConfigurationChanged; scrollToLastRead
     * scrolls to it once and clears it in its finally block.
     */
    public Long lastFeedItemId;
    /**
     * Layout manager state saved on pause, on orientation change, on save-instance and on
     * view-state restore. applyLayout applies it only when it builds a new GridLayoutManager and
     * then nulls it, so it is used at most once.
     */
    public Parcelable savedListState;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Set to the real item count after a reload, and to the adapter's full count, slots included,
     * after each appended page.
     */
    public int loadedCount = 0;
    /**
     * Count of started tasks that want the spinner; showRefreshSpinner adds one and
     * stopRefreshDelayed resets it to zero, not down by one.
     */
    public int pendingRefreshCount = 0;
    /**
     * Only used by onRefresh to turn the swipe spinner off one second after a pull.
     */
    public final Handler handler = new Handler();
    public LoadItemsTask loadItemsTask = null;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public DisplayType displayType;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public boolean hideTabStrip = true;
    public EndlessScrollListener scrollListener;
    /**
     * Number of items the last full reload asked for, never below 50; LoadItemsTask begins its
     * page offsets right after this many items.
     */
    public long loadedItemCount;
    /**
     * Pixel width computed in onCreate from 150 dp on tablets and 130 dp otherwise.
     */
    public int gridItemWidth;
    public ArticleOpenListener listener;
    /**
     * Stays -1 until onActivityCreated reads the current configuration; onConfigurationChanged and
     * onResume compare against it to spot a rotation.
     */
    public int orientation = -1;
    /**
     * Reset to 0 by each reload and by a replaced scroll listener; LoadItemsTask increments it
     * before building each page query.
     */
    public int pageIndex = 0;
    /**
     * Set when a page comes back empty or short; LoadItemsTask then runs no query. It is cleared
     * only by a full reload or in onCreate.
     */
    public boolean noMoreItems = true;
    public SearchView searchView;
    /**
     * Set in onPause; the next onResume runs updateItemState once instead of a full reload and
     * clears it.
     */
    public boolean paused = false;
    public UpdateItemsTask updateItemsTask;
    /**
     * Set to 0 px in onCreate; applyLayout and insertPlaceholders add it to dp thresholds, so with
     * 0 it has no effect there.
     */
    public int sidePadding;
    /**
     * Computed as 2 dp in pixels in onCreate.
     */
    public int spacing;

    /**
     * Must run after searchView has been taken from the menu item's action view, as
     * onCreateOptionsMenu does. Searchable configuration comes from the host activity's component
     * and is set only when the search service is available; query, close and suggestion events all
     * come back to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Shows the refresh spinner after a short delay while tasks are pending.
     */
    public final void showRefreshSpinner() {
        // Every task calls this from onPreExecute. The spinner is shown only if the count is still
        // above zero 500 ms later, so a task that reaches stopRefreshDelayed within 200 ms resets
        // the count to 0 before the check and the spinner never flashes.
        pendingRefreshCount += 1;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * The dialog preselects the stored sort order. A choice stores the new index, then forces a
     * rebuild: with adapter null and the recycler detached, ReloadItemsTask's onPostExecute takes
     * the applyLayout(true, ...) path and creates a fresh adapter over the newly sorted items.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(items, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    appContext.settings.setSortOrder(item);
                    // Both the field and the recycler must lose the adapter; if either kept it,
                    // onPostExecute would call setItems on the old adapter instead of rebuilding
                    // it.
                    adapter = null;
                    recyclerView.setAdapter(null);
                    reloadItems();
                    dialog.dismiss();
                }
            });

            builder.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Asks the sync service to sync just this module; onRefresh uses it for Feed modules, while
     * other lists trigger syncAll.
     */
    public final void syncModule() {
        appContext.syncService.syncModule(moduleId, true);
    }

    /**
     * The position is an adapter position, so index 0 is the leading null row; the task resolves
     * the item on the UI thread and does nothing useful for a null slot.
     */
    public final void togglePlayed(int position) {
        try {
            TogglePlayedTask toggleTask = new TogglePlayedTask(position);
            toggleTask.execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Same pattern as togglePlayed: one ToggleReadTask per call, and a failure to start is only
     * logged.
     */
    public final void toggleRead(int position) {
        try {
            ToggleReadTask toggleTask = new ToggleReadTask(position);
            toggleTask.execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Same pattern as togglePlayed, with ToggleStarTask doing the flip and the database write.
     */
    public final void toggleStar(int position) {
        try {
            ToggleStarTask toggleTask = new ToggleStarTask(position);
            toggleTask.execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Paired with registerDownloadReceiver in onResume; onPause calls it so each registration is
     * undone once.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Confirmation runs UnsubscribeTask, which marks the module unsubscribed, cleans up the
     * database and pops this fragment off the back stack; cancel only closes the dialog.
     */
    public final void confirmUnsubscribe() {
        try {

            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    (new UnsubscribeTask()).execute();
                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            pDialog.show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Carries only updateVisibleRunnable; onPause removes every callback and message on it, which
     * is what stops the one-second poll.
     */
    public Handler delayHandler = new Handler();
    /**
     * Self-rescheduling tick: it calls refreshVisibleItems, which posts this runnable again one
     * second later.
     */
    public final Runnable updateVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };

    /**
     * Compares each visible row's cached download and playback fields with the download tracker
     * and with appContext's playing item, and rebinds only the rows that differ by passing the
     * item as payload. If the recycler has no layout manager, the early return inside the try also
     * skips the reschedule below, so polling stays stopped until the next onResume.
     */
    public final void refreshVisibleItems() {

        try {
            DownloadTracker mDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            LinearLayoutManager mLayoutManger = (GridLayoutManager) recyclerView.getLayoutManager();
            if (mLayoutManger == null) {
                return;
            }
            int first = mLayoutManger.findFirstVisibleItemPosition();
            int last = mLayoutManger.findLastVisibleItemPosition();

            // Runs every second while the fragment is resumed and only rebinds rows whose download
            // or playback state actually changed. This avoids redrawing the whole visible range on
            // each tick.
            for (int i = first; i <= last; i++) {
                FeedItem item = adapter.getItem(i);

                // Skips the leading null row, null slots, and items without a usable id.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }

                if (item.getEnclosureLink() != null) {
                    if (mDownloadTracker != null) {
                        Download download = mDownloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            // State or percent changed since the last tick: copy both into the
                            // item first, so the next tick sees them as equal and does not rebind
                            // again.
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, item);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        } else {
                            // With no download, the item is set to -1 only when it holds some
                            // other value; -1 and -2 are both left alone, so each such row is
                            // rebound at most once.
                            if (item.DownloadState != -2 && item.DownloadState != -1) {
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(i, item);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        }
                    }
                }

                // Rebinds when the row's isPlaying flag disagrees with whether it is appContext's
                // playing item, in either direction, which covers both playback starting on this
                // row and moving away from it.
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }

                // Same row still playing, but its cached playState differs from
                // appContext.playingState, for example after a pause or resume.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playingState) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // The next tick is scheduled even after an exception. Polling stops once the fragment has
        // no view, and at pause, which clears delayHandler; onResume starts it again.
        if (getView() != null) {
            delayHandler.postDelayed(updateVisibleRunnable, 1000L);
        }
    }

    /**
     * Flips the star flag in memory and in the database. The item is looked up by adapter position
     * in onPreExecute on the UI thread, the writes happen in doInBackground, and onPostExecute
     * rebinds the row through adapter.updateItem.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Paired with stopRefreshDelayed in onPostExecute; a quick toggle never shows the
            // spinner.
            showRefreshSpinner();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null slot, the leading row, or an out-of-range position leaves item null, and
                // nothing is written.
                if (item == null) {
                    return null;
                }

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setStarred(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setStarred(item.getFeedItemId(), true);
                    // Applies only when starring; with the setting on, a newly starred item is
                    // also marked unread, both in memory and in the database.
                    if (appContext.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A detached fragment has no views, so every UI step, including the spinner stop, is
            // skipped.
            if (!ArticleListFragment.this.isAdded()) return;
            stopRefreshDelayed();
            adapter.updateItem(item);
        }

    }

    /**
     * Flips the read flag in memory and in the database, then refreshes the row and the activity's
     * unread counts. If the position resolves to null, the first call in doInBackground throws;
     * the exception is caught and logged and nothing is written.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setRead(item, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!ArticleListFragment.this.isAdded()) return;
            stopRefreshDelayed();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }

    }

    /**
     * Toggles an item between played and unplayed by moving its enclosure position and read flag
     * together. Example: duration 300 and position 120 set the position to 300 and mark the item
     * read; a second toggle sees position equal to duration, resets it to 0 and marks the item
     * unread.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // Fully played case: position equals a positive duration. The item goes back to
                // position 0 and unread, and the position is saved here because this branch skips
                // the common save at the end.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    // Known non-zero duration, not finished: jump to the end and mark read.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.setRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    }
                    // Saves the position chosen by whichever of the three branches ran.
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!ArticleListFragment.this.isAdded()) return;
            stopRefreshDelayed();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }

    }

    /**
     * Zeroing the count right away makes any pending showRefreshSpinner check see 0 and skip
     * showing the spinner; the spinner itself is hidden 500 ms later. Because the count is zeroed,
     * not decremented, the first task to finish clears the spinner for all pending ones.
     */
    public final void stopRefreshDelayed() {
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(() -> {
            hideRefreshSpinner();
        }, 500);
    }

    /**
     * A pull always ends with the spinner turned off after one second, whatever the tasks are
     * doing. The local list reloads at once; outside Preview, a Feed module syncs only itself, and
     * any other list starts a full sync only when no sync is already running.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        reloadItems();

        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else {

                if (appContext.getRunningSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncService.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Only touches the refresh layout when it is actually refreshing.
     */
    private void hideRefreshSpinner() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Binds views from both the activity (app bar, tab strip, tab frame) and this fragment's own
     * layout, then decodes the arguments into displayType and the fields it needs. A first
     * creation loads through reloadItems; a retained instance that still has an adapter only
     * reapplies the layout and the empty-state switch. Exceptions are logged, so a failure leaves
     * the fragment partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = (TextView) view.findViewById(R.id.empty);
            // Colors the empty-state text to match a dark or light theme.
            if (appContext.themeManager.isDark()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = (ObservableRecyclerView) view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);

            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Uses the application-wide RecycledViewPool, so row views can be reused by other
            // RecyclerViews that share the same pool.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // Check bundle first to see if there were any parameters passed in
            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String displayTypeString = args.getString("DisplayType");

                // Read for every display type, including Search and Preview; a missing key yields
                // 0.
                moduleId = args.getLong("ModuleId");

                // Get the DisplayType
                if (displayTypeString.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeString.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeString.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (displayTypeString.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeString.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (displayTypeString.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeString.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (displayTypeString.equals("Media")) {
                    displayType = DisplayType.Media;
                }

            } else {
                // Otherwise we show a list of all items;
                displayType = DisplayType.All;
            }

            // The tab strip is hidden unless the arguments explicitly ask to keep it;
            // getToolbarOffset grows when it stays visible.
            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // The toolbar is refreshed here only when this fragment is not nested in a
            // TabHostFragment; ReloadItemsTask and UpdateItemsTask apply the same check before
            // changing the title.
            if (!(getParentFragment() instanceof TabHostFragment)) {
                mainActivity.updateToolbar();
            }

            // Restores the two scroll pause flags written by onSaveInstanceState, falling back to
            // false and true.
            if (savedInstanceState != null) {

                if (savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                    pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
                }

                if (savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                    pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
                }
            }

            appContext.analytics.trackScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A null adapter means a first load. Otherwise the instance kept its adapter, for
            // example a search fragment retained by setRetainInstance, so only the layout manager
            // and empty-state view are rebuilt.
            if (adapter == null) {
                reloadItems();
            } else {
                applyLayout(false, null, false, false);

                // A count of 1 is just the leading null row, so the empty view replaces the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Clears the flag so a later onResume does not also run updateItemState.
            paused = false;
        } catch (Exception e) {
            ErrorLogger.log(e);

        }
    }

    /**
     * The host activity must implement ArticleOpenListener; openArticle depends on it, so the
     * wrong host fails immediately with a ClassCastException.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            listener = (ArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    /**
     * Reapplies the theme, remembers the first fully visible item, and on a real orientation
     * change saves the list state and drops the layout manager, so applyLayout builds a new one
     * with the column count of the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ThemeHelper.applyTheme(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

                if (item != null) {
                    lastFeedItemId = item.getFeedItemId();
                }
            }

            // Check for orientation change.
            int newOrientation = newConfig.orientation;
            if (newOrientation != orientation) {
                orientation = newOrientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null && !appContext.noAds) {
                    // Column count changes the slot spacing, so legacy mode strips every null,
                    // leading row included, and reinserts slots; the leading row is then put back
                    // at index 0.
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            applyLayout(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Handles the classic context menu from onCreateContextMenu; any exception falls back to the
     * default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            // toItemPosition returns its argument unchanged, so the menu position is used as the
            // adapter position.
            int position = toItemPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Runs before any view exists; it resets paging, requests an options menu, loads settings, and
     * precomputes sizes used by the layouts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        noMoreItems = false;
        lastFeedItemId = null;

        setHasOptionsMenu(true);

        appContext.settings.load();

        // Example: a phone at density 2 gets 130 dp × 2 = 260 px; a tablet at density 1.5 gets 150
        // × 1.5 = 225 px.
        gridItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());

        sidePadding = DimensionUtils.dpToPx(appContext, 0);
        spacing = DimensionUtils.dpToPx(appContext, 2);
    }

    /**
     * Builds the long-press context menu for one item, titled with the item's title. Delete stays
     * visible for feeds without a metadata entry and follows IsAllowDelete for feeds that have
     * one.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            FeedItem item = getFeedItem(toItemPosition(info.position));
            if (item == null) {
                return;
            }

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }

            MetadataModuleFeed metadataFeed = appContext.metadataStore.metadataFeedsById.get(item.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                deleteItem.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Inflates the options menu and wires the search action view. Search mode 1 shows the search
     * icon in the menu; mode 2 uses the app-bar search title set up in onResume instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {

            // Setup search
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.uiConfig.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // setupSearchView reads this field, so it must be assigned first.
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            if (ColorParser.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Inflated without a parent; the fragment machinery attaches the returned view to the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feeditem, null);

        return view;
    }

    /**
     * Detaching the adapter lets the RecyclerView release its views and the adapter before the
     * fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Clears the application's cache on a low-memory signal before the default handling.
     */
    @Override
    public void onLowMemory() {
        appContext.clearCache();
        super.onLowMemory();
    }

    /**
     * Every branch still returns the superclass result. Show read and hide read store the setting
     * and reload, because the read filter is applied in the queries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read: {
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            }
            case R.id.menu_layout: {
                showLayoutDialog();
                break;
            }
            case R.id.menu_hide_read: {
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            }
            case R.id.menu_sortby: {
                showSortDialog();
                break;
            }
            case R.id.menu_mark_all_read: {
                confirmMarkAllRead();
                break;
            }
            case R.id.menu_delete_all: {
                confirmDeleteAll(false);
                break;
            }
            case R.id.menu_deleteallread: {
                confirmDeleteAll(true);
                break;
            }

            case R.id.menu_unsubscribe: {
                confirmUnsubscribe();
                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onResume in order: deactivates the adapter, unregisters the download receiver,
     * collapses the search view, saves list state, marks the fragment paused, stops the row poll
     * and removes the bottom-sheet callback.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;

        delayHandler.removeCallbacksAndMessages(null);

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Reloads the list whenever the activity's bottom sheet is hidden or collapsed; onResume adds
     * it and onPause removes it, so a paused fragment does not reload.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * In Preview, every menu item except layout is hidden. Otherwise show read and hide read are
     * mutually exclusive per the stored setting, app-wide metadata switches can hide read toggles,
     * deletes and layout, unsubscribe is always hidden, and layout needs a non-null moduleId,
     * which any fragment built with a DisplayType argument has.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteallread = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortbyItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

        if (displayType == DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteallread.setVisible(false);
            sortbyItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);

            if (appContext.settings.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);

            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteallread.setVisible(false);
            }

            unsubscribeItem.setVisible(false);
            layoutItem.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores everything onPause removed and refreshes header, title and search affordance. It
     * also catches a rotation that happened while the fragment was away.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment as the activity's current one before any other UI work.
        mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        // Shown on every resume while read items are hidden, as a reminder that the list is
        // filtered.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.isHeaderHidden()) {
            mainActivity.showHeader(null, false);
        }

        searchTitleView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // The app-bar search title is hidden inside a ContainerFragment and in Preview; otherwise
        // search mode 2 shows it, and tapping it expands the search action view.
        if (getParentFragment() instanceof ContainerFragment || displayType == DisplayType.Preview) {
            searchTitleView.setVisibility(View.GONE);
        } else {
            if (searchTitleView != null) {
                searchTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.uiConfig.getSearchMode() == 2) {
                    searchTitleView.setVisibility(View.VISIBLE);
                } else {
                    searchTitleView.setVisibility(View.GONE);
                }
            }
        }

        // Paired with unregisterDownloadReceiver in onPause.
        registerDownloadReceiver();

        appContext.pageTracker.setCurrentPage(PageType.FeedArticleView);

        // Rotation happened since the last layout. With a layout manager still attached,
        // applyLayout(false, ...) builds nothing new; it only refreshes the background and the
        // adapter's toolbar offset.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // After a pause the rows are refreshed in place from the database, which keeps the scroll
        // position and the loaded pages.
        if (paused) {
            updateItemState();
            paused = false;
        }

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(bottomSheetCallback);

        // Starts the one-second row poll; refreshVisibleItems reposts itself after that.
        delayHandler.postDelayed(updateVisibleRunnable, 1000L);

        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        // Shifts the refresh spinner below the app bar. Example: portrait, no parent fragment, tab
        // strip hidden adds 56 dp worth of pixels to both margins.
        int v = getToolbarOffset();
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + v, progressBarEndMargin + v);

        if (!appContext.noAds) {
            mainActivity.updateBottomViews();
        }
    }

    /**
     * Saves both pause flags and the layout manager state; onActivityCreated and
     * onViewStateRestored read them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedListState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Scrolling up hides the toolbar and the mini player, scrolling down shows them; each happens
     * only when the toolbar is not already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Restores the list state saved under "LIST_STATE_KEY"; it is applied the next time
     * applyLayout creates a layout manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");

        }
    }

    /**
     * Delete all the items in the list.
     *
     * @param onlyRead - If true, only delete items that have already been read
     */
    public void confirmDeleteAll(boolean onlyRead) {
        try {

            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());

            pDialog.setCancelable(true);

            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // A null list makes the task gather the items itself; showUndoBar is true, so
                    // the result gets an undo snackbar.
                    new DeleteAllTask(null, true, onlyRead).execute();
                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            pDialog.show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Delete all the items in the list.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {

        /**
         * The items passed to deleteFeedItems: either gathered in doInBackground or, for undo, the
         * list handed to the constructor.
         */
        public List<FeedItem> selectedItems;
        public final boolean showUndoBar;
        public List<FeedItem> loadedItems;
        public int deletedCount = 0;
        public boolean onlyRead;
        /**
         * True when a list was given, which skips the whole fetch-and-filter step and acts on
         * exactly that list.
         */
        public boolean useGivenList;

        public DeleteAllTask(List<FeedItem> items, boolean showUndoBar, boolean onlyRead) {
            this.showUndoBar = showUndoBar;
            if (items == null) {
                selectedItems = new ArrayList<FeedItem>();
                useGivenList = false;
                this.onlyRead = onlyRead;
            } else {
                selectedItems = items;
                useGivenList = true;
                this.onlyRead = onlyRead;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshSpinner();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Fetches up to 50,000 items from offset 0 with the same source the current display type
         * uses, then keeps each item that is unstarred, read if onlyRead is set, and from a feed
         * whose metadata allows deletion. For Preview, or a FeedGroup with no feed ids,
         * loadedItems stays null; the loop then throws, which is caught and logged, and nothing is
         * deleted.
         */
        @Override
        public Void doInBackground(Void... params) {

            try {
                if (!useGivenList) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            loadedItems = appContext.database.getModuleFeedItems(moduleId, 50000L, 0L);
                            break;
                        case All:
                            loadedItems = appContext.database.getAllFeedItems(50000L, 0L);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            FeedGroupData feedGroupData = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                                loadedItems = appContext.database.getFeedGroupItems(feedGroupData, 50000L, 0L);
                            }
                            break;
                        case Search:
                            loadedItems = appContext.database.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            loadedItems = appContext.metadataStore.getFeedQueryItems(module, 50000L, 0L);
                            break;
                        case Download: {
                            loadedItems = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000L, 0L);
                            break;
                        }
                        default:
                            break;
                    }

                    for (FeedItem item : loadedItems) {
                        // With onlyRead false every item passes this test; with it true, only read
                        // items do.
                        if (!onlyRead || (onlyRead && item.getIsRead())) {
                            if (!item.getIsStar()) {
                                MetadataModuleFeed metadataFeed = appContext.metadataStore.metadataFeedsById.get(item.getFeed().getFeedId());
                                if (metadataFeed != null && !metadataFeed.IsAllowDelete) {
                                    /* Do nothing */
                                } else {
                                    selectedItems.add(item);
                                }
                            }
                        }
                    }
                }
                if (selectedItems != null) {
                    // deletedCount holds the value returned by the database and is shown in the
                    // snackbar.
                    deletedCount = appContext.database.deleteFeedItems(selectedItems, showUndoBar);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        /**
         * The first run reloads, refreshes unread counts and offers a six-second undo snackbar
         * with the deleted count. The undo run passes false, so it only reloads.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!ArticleListFragment.this.isAdded()) return;
                if (showUndoBar) {
                    reloadItems();
                    stopRefreshDelayed();
                    mainActivity.refreshUnreadCounts();
                    Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted),
                            6000);
                    appContext.themeManager.styleSnackbar(snackBar);
                    snackBar.setAction(R.string.undo, view -> undoDelete(view));
                    snackBar.show();
                    mainActivity.updateBottomViews();
                } else {
                    reloadItems();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Runs a new task over the same selected items with showUndoBar false; that run skips the
         * fetch and passes false to deleteFeedItems.
         */
        private void undoDelete(View view) {
            new DeleteAllTask(selectedItems, false, onlyRead).execute();
        }
    }

    /**
     * Marks the module unsubscribed, runs the database cleanup, then pops this fragment off the
     * back stack. It shows no spinner.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onProgressUpdate(Void... params) {
            // Do nothing
        }

        @Override
        public void onPreExecute() {
            // Do nothing

        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!ArticleListFragment.this.isAdded()) return;
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Asks for confirmation only when the setting requires it; otherwise MarkAllReadTask runs at
     * once. The negative button only closes the dialog.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            MarkAllReadTask markAllReadTask = new MarkAllReadTask();
                            markAllReadTask.execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Do nothing
                            break;
                    }
                }
            };
            if (appContext.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                MarkAllReadTask markAllReadTask = new MarkAllReadTask();
                markAllReadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Receives the layout picked in LayoutChooserDialog and rebuilds the list with it. The slots
     * are respaced in legacy mode, which strips every null and reinserts them by the new layout's
     * rule, so the leading row must be added back at 0.
     */
    @Override
    public void onLayoutSelected(String layout) {

        module.setLayout(layout);

        List<FeedItem> feedItems = adapter.getItems();

        if (!appContext.noAds) {
            insertPlaceholders(feedItems, true, false);
            feedItems.add(0, null);
        }

        // Detaching both the adapter and the layout manager makes applyLayout build a fresh
        // adapter and a fresh GridLayoutManager for the new layout.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        applyLayout(true, feedItems, false, true);

        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the items by marking them all as read
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Feed, Media and FeedGroup modules are marked read through the module. FeedQuery
                // runs only the first stored query whose module Guid matches. Any other type, and
                // the All list, which has no module, marks only the items currently held by the
                // adapter.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {

                    appContext.database.markModuleItemsRead(moduleId);


                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql mSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule mModule : appContext.metadata.MetadataModules) {
                            if (mModule.Id == mSql.ModuleId && mModule.Guid.equals(module.getGuid())) {
                                appContext.database.markReadByQuery(mSql.Query);
                                return null;
                            }
                        }
                    }
                } else {

                    // Only the items the adapter currently holds are marked, so unloaded later
                    // pages stay unread.
                    List<FeedItem> feedItems = adapter.getItems();
                    appContext.database.markItemsRead(feedItems);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        /**
         * Reloads so the rows show their new read state, then clears the spinner and refreshes
         * unread counts.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!ArticleListFragment.this.isAdded()) return;
            reloadItems();
            stopRefreshDelayed();
            mainActivity.refreshUnreadCounts();
        }

    }

    /**
     * The in-memory deleted flag is set first, so a second request for the same item while the
     * task runs is ignored.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            (new DeleteItemTask(item, true)).execute();
        }
    }

    /**
     * Deletes one item. With showUndo it removes the row right away and offers a six-second undo
     * snackbar; the undo run passes false and reloads the list 500 ms later.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public final boolean showUndo;
        public FeedItem item;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshSpinner();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // A feed whose metadata forbids deletion keeps its row in the database.
                MetadataModuleFeed metadataFeed = appContext.metadataStore.metadataFeedsById.get(item.getFeed().getFeedId());
                if (metadataFeed != null && !metadataFeed.IsAllowDelete) {
                    /* Do nothing */
                } else {
                    appContext.database.deleteFeedItem(item, showUndo);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!ArticleListFragment.this.isAdded()) return;
            if (showUndo) {
                adapter.removeItem(item);

                // The same item is also removed from the adapter's list, when both the metadata
                // store and the list exist.
                List<FeedItem> feedItems = adapter.getItems();
                if (appContext.metadataStore != null && feedItems != null) {
                    feedItems.remove(item);
                }

                Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1" + " " + getResources().getString(R.string.deleted),
                        6000);
                appContext.themeManager.styleSnackbar(snackBar);
                snackBar.setAction(R.string.undo, view -> undoDelete(view));
                snackBar.show();
                mainActivity.updateBottomViews();
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }

            stopRefreshDelayed();
            mainActivity.refreshUnreadCounts();
        }

        /**
         * Runs a second task for the same item with showUndo false, which passes false to
         * deleteFeedItem and then reloads.
         */
        private void undoDelete(View view) {
            new DeleteItemTask(item, false).execute();
        }
    }

    /**
     * Scans the adapter for lastFeedItemId and scrolls so the match ends up minOffsetFromTop
     * positions lower. Example: a GRID with 3 spans passes 3, so an item at index 40 scrolls to
     * position 37. The id is cleared in every case.
     */
    public final void scrollToLastRead(int minOffsetFromTop) {
        try {

            if (lastFeedItemId != null) {
                if (adapter != null) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        FeedItem item = adapter.getItem(i);
                        if (item != null && item.getFeedItemId().equals(lastFeedItemId)) {
                            recyclerView.getLayoutManager().scrollToPosition(i - minOffsetFromTop);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            lastFeedItemId = null;
        }
    }

    /**
     * Builds or reuses the adapter and GridLayoutManager that match the module's layout name.
     * forceReset creates a new adapter over feedItems; a new layout manager is made only when none
     * is attached or forceRecycler is set. Every new layout manager restores savedListState once,
     * then rewires the scroll listener, decorations and click listeners. With no module, a
     * one-item-per-row list is used.
     */
    public final void applyLayout(boolean forceReset, List<FeedItem> feedItems, boolean scrollLast, boolean forceRecycler) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Width in dp: for example 1080 px at density 2.625 gives about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;

        int columns = 1;
        if (getActivity() != null) {
            // With sidePadding 0 the threshold is 660 dp: a 411 dp phone keeps 1 column and a 700
            // dp tablet gets 2. The 980 dp test below also sets 2, so columns never exceeds 2.
            if (dpWidth >= sidePadding * 2 + 640 + 20) {
                columns = 2;
            }
            if (dpWidth >= sidePadding * 2 + 960 + 20) {
                columns = 2;
            }
        }

        if (module != null) {

            // A module without a layout takes the default from settings, and the default is stored
            // on the module.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {

                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // GRID and GRID_COMPACT use three spans per column and TILE two; one column gives
                // 3 spans for GRID and 2 for TILE.
                int spanCount = columns * 3;
                int layoutId = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columns * 2;
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                }

                if (forceReset) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            layoutId, -1, DimensionUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdapterOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceRecycler) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanCount);
                    int finalSpanCount = spanCount;
                    // Adapter view types -2, -1 and 0 take the whole row; every other type takes
                    // one span.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return finalSpanCount;
                                case -1:
                                    return finalSpanCount;
                                case 0:
                                    return finalSpanCount;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Applied before the layout manager is attached, then dropped so a later
                    // rebuild does not jump back to the same spot.
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemClickListeners();
                    // The grid scrolls back by one span count, about one row above the remembered
                    // item.
                    if (scrollLast) scrollToLastRead(spanCount);
                }
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (forceReset) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DimensionUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceRecycler) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columns);
                    int finalColumns = columns;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return finalColumns;
                                case -1:
                                    return finalColumns;
                                case 0:
                                    return finalColumns;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemClickListeners();
                    if (scrollLast) scrollToLastRead(0);
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int magazineItemResource = R.layout.feeditem_list_item_classic_mg_card_light;
                int magazineHeaderResource = R.layout.feeditem_list_item_classic_mg_card_light;

                int spanCount = columns;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        magazineItemResource = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        magazineHeaderResource = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount *= 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        magazineItemResource = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        magazineHeaderResource = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        spanCount *= 3;
                    } else {
                        magazineItemResource = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        magazineHeaderResource = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        spanCount *= 1;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        magazineItemResource = R.layout.feeditem_list_item_classic_mg_card_light;
                        magazineHeaderResource = R.layout.feeditem_list_item_classic_mg_card_light;
                        spanCount *= 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        magazineItemResource = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        magazineHeaderResource = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        spanCount *= 3;
                    }
                }

                if (forceReset) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            magazineItemResource, magazineHeaderResource, DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceRecycler) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanCount);
                    int finalSpanCount = spanCount;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return finalSpanCount;
                                case -1:
                                    return finalSpanCount;
                                case 0:
                                    return finalSpanCount;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemClickListeners();
                    if (scrollLast) {
                        scrollToLastRead(1);
                    }
                }
            } else if (module.getLayout().equals("CARD_FLAT")) {

                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (forceReset) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceRecycler) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columns);
                    int finalColumns = columns;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return finalColumns;
                                case -1:
                                    return finalColumns;
                                case 0:
                                    return finalColumns;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemClickListeners();
                    if (scrollLast)
                        scrollToLastRead(1);
                }
            } else {

                if (appContext.themeManager.isDark()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (forceReset) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice,
                            R.layout.feeditem_list_item_classic_nice_3thumb,
                            DimensionUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceRecycler) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columns);
                    int finalColumns = columns;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return finalColumns;
                                case -1:
                                    return finalColumns;
                                case 0:
                                    return finalColumns;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        gridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemClickListeners();
                    if (scrollLast) {
                        scrollToLastRead(1);
                    }
                }
            }
        } else {
            if (appContext.themeManager.isDark()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (forceReset) {
                adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                        R.layout.feeditem_list_item_classic_nice,
                        R.layout.feeditem_list_item_classic_nice_3thumb,
                        DimensionUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), columns + 1);
                adapter.setHasStableIds(false);
            }
            if (recyclerView.getLayoutManager() == null || forceRecycler) {
                GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columns);
                int finalColumns = columns;
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        }
                        switch (adapter.getItemViewType(position)) {
                            case -2:
                                return finalColumns;
                            case -1:
                                return finalColumns;
                            case 0:
                                return finalColumns;
                            default:
                                return 1;
                        }
                    }
                });

                if (savedListState != null) {
                    gridLayoutManager.onRestoreInstanceState(savedListState);
                    savedListState = null;
                }

                recyclerView.setLayoutManager(gridLayoutManager);

                setupScrollListener();
                clearItemDecorations();
                getToolbarOffset();
                setItemClickListeners();
                if (scrollLast)
                    scrollToLastRead(1);
            }
        }
        // The app bar lies over the list; the leading row takes its height, so the first item shows
        // below it.
        if (adapter != null) {
            adapter.setToolbarOffset(getToolbarOffset());
        }
    }

    /**
     * Returning false leaves suggestion selection to the SearchView's default handling.
     */
    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    /**
     * Copies the suggestion into the query and submits it, which reaches onQueryTextSubmit.
     */
    @Override
    public boolean onSuggestionClick(int position) {

        String suggestion = getSuggestionText(position);

        searchView.setQuery(suggestion, true);

        return true;
    }

    public final String getSuggestionText(int position) {

        // Reads the row of the suggestions cursor at this position and returns its
        // SUGGEST_COLUMN_TEXT_1 value.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);

        String result = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));

        return result;
    }

    /**
     * No live filtering; only a submitted query opens a search.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Saves the query as a recent suggestion, then opens a new Search instance of this fragment in
     * the main content frame on the back stack, and collapses the search view.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Saves the query for recent suggestions. The authority and mode must match the
        // suggestion provider declared for the app.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        ArticleListFragment fragment = new ArticleListFragment();

        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // The All list has no module id; its search carries 0, as an absent "ModuleId" reads.
        args.putLong("ModuleId", moduleId != null ? moduleId : 0L);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);

        fragment.setArguments(args);
        // The new search fragment is retained across configuration changes, so onActivityCreated
        // later finds its adapter already built.
        fragment.setRetainInstance(true);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Forwards refresh requests to the activity.
     */
    @Override
    public void onRefreshRequested() {
        mainActivity.refresh();
    }

    /**
     * Returning false lets the SearchView perform its default close.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    /**
     * Reloads only while the fragment is visible, so broadcasts arriving for a hidden list do
     * nothing.
     */
    @Override
    public void onBroadcastReceived(Intent intent) {
        try {
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Looks up the module that owns the item's feed and opens it; the lookup runs as
     * ResolveModuleTask.
     */
    public final void gotoChannel(int position) {
        new ResolveModuleTask(position).execute();
    }

    /**
     * Resolves item → feed through feedsById → module through the database, then asks the activity
     * to open that module. Its own module field shadows the fragment's, so the fragment's module
     * is not changed.
     */
    public class ResolveModuleTask extends BackgroundTask<Void, Void, Void> {

        public final int position;
        public Module module;

        public ResolveModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshSpinner();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    Feed currentFeed = feedsById.get(item.getFeed().getFeedId());
                    if (currentFeed != null) {
                        module = appContext.database.getModule(currentFeed.getModuleId());
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!ArticleListFragment.this.isAdded()) return;
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

    /**
     * Index 0 is the leading null row and null slots also return null, so every caller checks the
     * result.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Hands the adapter's list, nulls included, with the module, display type, search term and
     * paging state to the host, together with the tapped position.
     */
    public final void openArticle(int startingPosition) {
        listener.openArticles(adapter.getItems(), module, displayType, searchTerm, pageIndex, noMoreItems, startingPosition, moduleId);
    }

    /**
     * Shows a bottom-sheet menu built from the context menu resource, minus the entries collected
     * in notShownMenuIds. No sheet is shown for the All list, which has no module, in Preview, for
     * a null row, or for an enclosure item while the download manager is not available.
     */
    public final void showItemMenu(int position) {
        if (module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            return;
        }

        FeedItem item = getFeedItem(toItemPosition(position));
        if (item == null) {
            return;
        }

        MetadataModuleFeed metadataFeed = appContext.metadataStore.metadataFeedsById.get(item.getFeed().getFeedId());

        int themeStyle;
        if (appContext.themeManager.isDark()) {
            themeStyle = R.style.BottomSheetDialogDark;
        } else {
            themeStyle = R.style.BottomSheetDialogLight;
        }
        ItemBottomSheetDialog sheet = new ItemBottomSheetDialog(getActivity(), themeStyle);

        MenuSheetView.OnMenuItemClickListener listener = new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (sheet.isShowing()) {
                    sheet.dismiss();
                }

                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannel(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.removeDownload(item);
                    adapter.updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(item);
                    adapter.updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(item);
                    adapter.updateItem(item);
                    return true;
                }

                return true;

            }
        };

        MenuSheetView menu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, listener, appContext.themeManager.isDark());
        List<Integer> notShownMenuIds = new ArrayList<>();

        // Delete is hidden when the feed's metadata or the app-wide setting forbids it. A feed
        // with no metadata entry keeps delete unless the app-wide setting forbids it.
        if ((metadataFeed != null && !metadataFeed.IsAllowDelete) || !appContext.metadata.MetadataSetting.IsAllowDelete) {
            notShownMenuIds.add(R.id.feeditem_context_menu_delete);
        }

        // Goto channel is offered only in FeedQuery and FeedGroup modules.
        if (module.getType().equals("FeedQuery") || module.getType().equals("FeedGroup")) {
            // Do nothing
        } else {
            notShownMenuIds.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Enclosure items follow the download state: no download keeps only download; downloading
        // hides resume; failed, stopped or queued hides pause; completed hides both. Items without
        // an enclosure lose every media entry and the played toggle.
        if (item.getEnclosureLink() != null) {

            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            if (download == null) {
                notShownMenuIds.add(R.id.menu_resume);
                notShownMenuIds.add(R.id.menu_pause);
                notShownMenuIds.add(R.id.menu_delete);
            } else {
                notShownMenuIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    notShownMenuIds.add(R.id.menu_resume);
                }

                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    notShownMenuIds.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    notShownMenuIds.add(R.id.menu_resume);
                    notShownMenuIds.add(R.id.menu_pause);
                }
            }
        } else {
            notShownMenuIds.add(R.id.menu_resume);
            notShownMenuIds.add(R.id.menu_pause);
            notShownMenuIds.add(R.id.menu_delete);

            notShownMenuIds.add(R.id.menu_media_download);
            notShownMenuIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download, separate from menu_media_download, stays visible only for an enclosure
        // item that has no download yet.
        boolean alreadyDownloaded = true;

        if (item.getEnclosureLink() != null) {

            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            if (download == null) {
                alreadyDownloaded = false;
            }
        } else {
            alreadyDownloaded = true;
        }

        if (alreadyDownloaded) {
            notShownMenuIds.add(R.id.menu_download);
        }

        // The app-wide switch removes every download entry whatever the state above.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            notShownMenuIds.add(R.id.menu_resume);
            notShownMenuIds.add(R.id.menu_pause);
            notShownMenuIds.add(R.id.menu_delete);
            notShownMenuIds.add(R.id.menu_media_download);
        }

        menu.inflateMenu(R.menu.feeditem_context_menu, notShownMenuIds);
        if (appContext.themeManager.isDark()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opens the sheet fully expanded and skips the collapsed state when it is dragged down.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet));
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        sheet.setContentView(menu);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();

    }

    /**
     * Starts a download only when the tracker has none for the item's media URL. The feed item id,
     * as a string, becomes the download id, which getDownloadIds later reads back as a Long.
     */
    public void downloadItem(int position) {

        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker mDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = mDownloadTracker.getDownload(feedItem.getMediaUrl());
        if (download == null) {
            mDownloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackBar);
            snackBar.show();
            mainActivity.updateBottomViews();
        }
    }

    /**
     * Rebound every time applyLayout creates a layout manager: a tap opens the article and a long
     * press shows the item menu.
     */
    public final void setItemClickListeners() {
        //Bind Click
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            openArticle(position);
        });

        //Bind LongClick
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Identity mapping; menu and adapter positions are the same.
     */
    public final int toItemPosition(int position) {
        return position;
    }

    /**
     * Collects the request id of every tracked download as a Long for the Download list query. Ids
     * are parsed with Long.valueOf, which works for downloads started by downloadItem, since those
     * use the feed item id.
     */
    public final List<Long> getDownloadIds() {
        List<Long> downloadIds = new ArrayList<Long>();

        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();

            if (download != null) {
                if (download.request != null) {
                    downloadIds.add(Long.valueOf(download.request.id));
                }
            }
        }

        return downloadIds;
    }

    /**
     * Inserts null slots into feedItems. In legacy mode, every existing null, including the
     * leading one, is removed first, so callers re-add index 0 themselves. In forward mode the
     * first slot goes at index firstSlot and one follows after every interval real items. In reverse
     * mode the spacing continues from what the adapter already holds, so a page appended by
     * LoadItemsTask keeps the same rhythm. Reverse mode reads adapter.getItems(), so the adapter
     * and its list must exist.
     */
    public final void insertPlaceholders(List<FeedItem> feedItems, boolean legacy, boolean reverse) {
        if (legacy) {
            Iterator<FeedItem> iter = feedItems.iterator();
            while (iter.hasNext()) {
                FeedItem item = iter.next();
                if (item == null) {
                    iter.remove();
                }
            }
        }

        // Defaults: one null slot after every 10 items, the first at index 1.
        int interval = 10;
        int columns = 1;
        int firstSlot = 1;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // Wide screens use firstSlot 2 and two columns for the layout rules below.
        if (getActivity() != null) {
            if (dpWidth >= sidePadding * 2 + 640 + 20) {
                firstSlot = 2;
                columns = 2;
            }
            if (dpWidth >= sidePadding * 2 + 960 + 20) {
                firstSlot = 2;
                columns = 2;
            }
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // GRID and GRID_COMPACT: on a one-column screen, firstSlot = 3 and interval = 15, so the
            // first slot goes at index 3 and one follows every 5 grid rows. TILE overrides this:
            // columns becomes 2, interval 10 and firstSlot 2, matching the 2-span grid applyLayout
            // builds for TILE.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                firstSlot = columns * 3;
                interval = firstSlot * 5;
                if (module.getLayout().equals("TILE")) {
                    columns = columns * 2;
                    interval = columns * 5;
                    firstSlot = columns;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = columns * 2;
                        interval = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = columns * 3;
                        interval = columns * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = columns * 2;
                        interval = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = columns * 3;
                        interval = columns * 5;
                    }
                }
                firstSlot = columns;
            }
        }

        // A null entry is inserted after every "interval" items, accounting for the inserted slot
        if (reverse && !legacy) {
            // The offset continues the spacing across the page boundary. Example: interval 10,
            // firstSlot 1, adapter size 25 gives rOffset (25 - 1 - 2) % 11 = 0, so the first new slot
            // lands at index 10 of the appended page. A null feedItems is tolerated here, but the
            // adapter list is read first.
            int rOffset = (adapter.getItems().size() - firstSlot - 2) % (interval + 1);
            if (feedItems != null) {
                for (int i = interval - rOffset; i <= feedItems.size(); i++) {
                    feedItems.add(i, null);
                    i += interval;
                }
            }
        } else {
            // Example with firstSlot 1, interval 10 and 25 items: nulls land at 1, 12 and 23, with
            // exactly 10 items between them. The added i += interval, together with the loop's
            // i++, skips the slot just inserted plus interval items. An empty list gets no slots
            // because offset is at least 1.
            int offset = firstSlot;
            if (feedItems != null) {
                for (int i = offset; i <= feedItems.size(); i++) {
                    feedItems.add(i, null);
                    i += interval;
                }
            }
        }
    }

    /**
     * Every full-reload request funnels through here; a request made while a reload runs is
     * dropped, not queued.
     */
    public void reloadItems() {
        try {
            if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                loadTask = new ReloadItemsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same single-flight guard as reloadItems, for the in-place refresh run after a pause.
     */
    public void updateItemState() {
        try {
            if (updateItemsTask == null || updateItemsTask.getStatus() == TaskStatus.FINISHED) {
                updateItemsTask = new UpdateItemsTask();
                updateItemsTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Full reload. onPreExecute resets paging and sizes the first block, doInBackground refreshes
     * the lookup tables and fetches the items, and onPostExecute either swaps the items into the
     * attached adapter or builds a new one through applyLayout.
     */
    public class ReloadItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            showRefreshSpinner();

            pageIndex = 0;
            noMoreItems = false;
            if (scrollListener != null) scrollListener.reset();

            // Reset the number of items to load
            int itemCount = adapter != null ? adapter.getItemCount() - Collections.frequency(adapter.getItems(), null) : 0;
            if (itemCount > 50) {
                // A reload refetches as many items as the list holds (not its leading and slot
                // nulls), so the list does not shrink back to the first page. For example, 137
                // items gives one query with limit 137 at offset 0. Below 51 items the limit
                // stays 50.
                loadedItemCount = itemCount;
            } else {
                loadedItemCount = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> modules = appContext.database.getModules();
                // The table only grows here; it is cleared only when the database returns no
                // module list.
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }
                if (modules != null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // The module is looked up again from fresh data on each reload, so layout and type
                // changes take effect.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.metadataStore.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }
                // Rebuilt on every reload: each feed is paired with the first metadata entry whose
                // Guid equals the feed's.
                if (appContext.metadataStore.metadataFeedsById == null) {
                    appContext.metadataStore.metadataFeedsById = new Hashtable<>();
                } else {
                    appContext.metadataStore.metadataFeedsById.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed mFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (mFeed.Guid.equals(feed.getGuid())) {
                                appContext.metadataStore.metadataFeedsById.put(feed.getFeedId(), mFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.metadataStore.feedsById = feedsById;

                switch (displayType) {
                    case Module:
                    case Media:
                        // pageIndex is 0 here, so the limit is just loadedItemCount; after a
                        // reload that kept 137 items this is a single query for 137.
                        items = appContext.database.getModuleFeedItems(moduleId, ((pageIndex + 1) * loadedItemCount), 0L);
                        break;
                    case All:
                        items = appContext.database.getAllFeedItems(loadedItemCount * (pageIndex + 1), 0L);
                        break;
                    case FeedGroup:
                        Gson gson = new Gson();
                        FeedGroupData feedGroupData = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                            items = appContext.database.getFeedGroupItems(feedGroupData, ((pageIndex + 1) * loadedItemCount), 0L);
                        }
                        break;

                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, ((pageIndex + 1) * loadedItemCount), 0L);
                        break;
                    case FeedQuery:
                        items = appContext.metadataStore.getFeedQueryItems(module, ((pageIndex + 1) * loadedItemCount), 0L);
                        break;
                    case Download:
                        items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), ((pageIndex + 1) * loadedItemCount), 0L);
                        break;
                    // Preview tries the RSS parser, then Atom if that failed, then RDF. The first
                    // one that succeeds sets the feed type. A failure or a NoChange result returns
                    // before the empty-list and leading-row steps below, so items stays null.
                    case Preview:
                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);

                        try {
                            FetchResult result = (new RssFetcher(appContext)).fetch(previewFeed);

                            if (result != null && result.getStatus() == FetchResult.FetchStatus.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (result == null || result.getStatus() == FetchResult.FetchStatus.Failed) {
                                result = (new AtomFetcher(appContext)).fetch(previewFeed);

                                if (result != null && result.getStatus() == FetchResult.FetchStatus.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (result == null || result.getStatus() == FetchResult.FetchStatus.Failed) {
                                result = (new RdfFetcher(appContext)).fetch(previewFeed);

                                if (result != null && result.getStatus() == FetchResult.FetchStatus.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            if (result == null || result.getStatus() == FetchResult.FetchStatus.Failed || result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                                return null;
                            } else if (result.getStatus() == FetchResult.FetchStatus.NoChange) {
                                return null;
                            }

                            items = result.getFeed().getFeedItems();

                            module = new Module();

                            // Fetched items get a feed with id -1 and sequential ids from 0, so
                            // lookups and refreshVisibleItems can treat them like stored items.
                            Feed feed = new Feed();
                            feed.setFeedId(-1L);
                            feed.setLink(previewLink);
                            feed.setTitle(previewTitle);

                            if (previewImages != null && previewImages.size() > 0) {
                                feed.setImageLink(previewImages.get(0));
                            }

                            // metadataStore.feedsById is the same table as feedsById after the
                            // assignment above, so the -1 feed is visible to both.
                            appContext.metadataStore.feedsById.put(feed.getFeedId(), feed);

                            long itemid = 0;
                            for (FeedItem item : items) {
                                item.setFeed(feed);
                                item.setFeedItemId(itemid);

                                appContext.syncService.prepareFeedItem(feed, item);
                                itemid++;
                            }

                            appContext.syncService.processFeedItems(items, false);

                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        break;
                    default:
                        break;
                }

                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                // Counts only real items, before any null slots or the leading row are added.
                loadedCount = items.size();

                for (int i = 0; i < items.size(); i++) {
                    items.get(i).setFlag(FeedItem.FlagEnum.None);
                }

                if (!appContext.noAds) {
                    insertPlaceholders(items, false, false);
                }

                // The leading null row at index 0 is why an empty list has an item count of 1.
                items.add(0, null);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!ArticleListFragment.this.isAdded()) return;
                stopRefreshDelayed();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }
                // An attached adapter gets the new list; otherwise applyLayout builds a new
                // adapter over it without scrolling.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    applyLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            loadTask = null;
        }
    }

    /**
     * Removes decorations from index 0 until none remain.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Passes the module and this fragment to the chooser; the chosen layout comes back through
     * onLayoutSelected.
     */
    public final void showLayoutDialog() {
        LayoutChooserDialog dialog = LayoutChooserDialog.newInstance();
        dialog.moduleId = moduleId;
        dialog.module = module;
        dialog.listener = this;
        dialog.show(getActivity().getSupportFragmentManager(), "layoutChooserDialog");
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Do nothing
            }
        });
    }

    /**
     * Creates a listener bound to the current GridLayoutManager, which must exist before this is
     * called. Its onLoadMore starts LoadItemsTask only when none is running, since a PENDING or
     * FINISHED task may be replaced. The clear step below also removes any other scroll listeners
     * on the recycler.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadItemsTask == null || loadItemsTask.getStatus() == TaskStatus.PENDING || loadItemsTask.getStatus() == TaskStatus.FINISHED) {
                            loadItemsTask = new LoadItemsTask();
                            loadItemsTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadItemsTask == null || loadItemsTask.getStatus() == TaskStatus.PENDING || loadItemsTask.getStatus() == TaskStatus.FINISHED) {
                            loadItemsTask = new LoadItemsTask();
                            loadItemsTask.execute();
                        }
                    }
                };

                // When an existing listener is replaced, the next page offset is rebased on the
                // items the adapter holds now (not its leading and slot nulls), with a floor of 50,
                // and paging restarts from there, as after a reload.
                pageIndex = 0;
                int itemCount = adapter != null ? adapter.getItemCount() - Collections.frequency(adapter.getItems(), null) : 0;
                if (itemCount > 50) {
                    loadedItemCount = itemCount;
                } else {
                    loadedItemCount = 50;
                }
            }
        }

        // need to clear the list otherwise we will have multiple listeners
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Appends one page of up to 50 items after the reloaded block. An empty page, or a page
     * shorter than 50 entries, sets noMoreItems and stops further queries until the next reload.
     */
    public class LoadItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented even when no query runs, so pageIndex counts load attempts rather
                // than pages received.
                pageIndex++;

                if (adapter != null) {
                    if (noMoreItems) {
                        //Do nothing - No More Local Items
                    } else {
                        switch (displayType) {
                            case Module:
                            case Media:
                                // Offset = loadedItemCount + (pageIndex - 1) * 50. After a fresh
                                // reload, loadedItemCount is 50, so page 1 reads 50 items from
                                // offset 50 and page 2 from offset 100. After a reload that kept
                                // 137 entries, which read 137 items, page 1 starts at 137.
                                items = appContext.database.getModuleFeedItems(moduleId, 50L, loadedItemCount + (pageIndex - 1) * 50L);
                                break;
                            case All:
                                items = appContext.database.getAllFeedItems(50L, loadedItemCount + (pageIndex - 1) * 50L);
                                break;
                            case FeedGroup:
                                Gson gson = new Gson();
                                FeedGroupData feedGroupData = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                                if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                                    items = appContext.database.getFeedGroupItems(feedGroupData, 50L, loadedItemCount + (pageIndex - 1) * 50L);
                                }
                                break;

                            case Search:
                                items = appContext.database.searchFeedItems(searchTerm, 50L, loadedItemCount + (pageIndex - 1) * 50L);
                                break;
                            case FeedQuery:
                                items = appContext.metadataStore.getFeedQueryItems(module, 50L, loadedItemCount + (pageIndex - 1) * 50L);
                                break;
                            case Download:
                                items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50L, loadedItemCount + (pageIndex - 1) * 50L);
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (!appContext.noAds) {
                    // Reverse mode, so the new page's null slots continue the spacing already in
                    // the adapter instead of restarting at firstSlot.
                    insertPlaceholders(items, false, true);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!ArticleListFragment.this.isAdded()) return;
                if (items == null || items.size() == 0) {
                    noMoreItems = true;
                } else {
                    // The page's size check below counts the null slots inserted in
                    // doInBackground, not just real items.
                    adapter.addItems(items);
                    loadedCount = adapter.getItemCount();
                    if (items.size() < 50) {
                        noMoreItems = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Sets the toolbar title only after onResume has found the app-bar search view. A search term
     * wins over a preview title, which wins over the module name; exceptions without a message are
     * not logged.
     */
    public void updateTitle() {
        try {
            if (searchTitleView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = ModuleTitles.getTitle(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Each call builds a new receiver for appContext.broadcastAction; onPause unregisters the one
     * made here.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.broadcastAction);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    /**
     * Refreshes the loaded rows in place: it reloads the adapter's items from the database,
     * indexes them by id, and copies changes into each item that compares unequal. The adapter is
     * notified once, only when something changed, and the layout is reapplied without a rebuild.
     */
    public class UpdateItemsTask extends BackgroundTask<Void, Void, Void> {
        public Hashtable<Long, FeedItem> itemsById;
        public List<FeedItem> items;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            showRefreshSpinner();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.database.reloadFeedItems(adapter.getItems());

                itemsById = new Hashtable<Long, FeedItem>();

                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);

                    // Skips the leading row, null slots and items without a usable id, as
                    // refreshVisibleItems does.
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                        continue;
                    }

                    FeedItem dbItem = itemsById.get(item.getFeedItemId());
                    if (dbItem != null && !dbItem.compare(item, appContext)) {
                        item.applyChange(dbItem);
                        changed = true;
                    }

                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!ArticleListFragment.this.isAdded()) return;
                stopRefreshDelayed();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                applyLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            updateItemsTask = null;
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Returns the app bar height in pixels that the list must leave above its first row; it is
     * used for the adapter's leading row and for the refresh spinner offset in onResume.
     */
    public int getToolbarOffset() {
        int offset;
        // Portrait uses 56 dp and landscape 48 dp. Inside a parent fragment, or with the tab strip
        // shown, each grows by 46 dp, to 102 and 94.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null || !hideTabStrip) {
                offset = DimensionUtils.dpToPx(appContext, 102);
            } else {
                offset = DimensionUtils.dpToPx(appContext, 56);
            }
        } else {
            if (getParentFragment() != null || !hideTabStrip) {
                offset = DimensionUtils.dpToPx(appContext, 94);
            } else {
                offset = DimensionUtils.dpToPx(appContext, 48);
            }
        }
        return offset;
    }

    /**
     * Implemented by the host activity and checked in onAttach; openArticle passes it the paging
     * state along with the items.
     */
    public interface ArticleOpenListener {
        void openArticles(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean noMoreItems, int startingPosition, Long moduleId);
    }

}
