/*
 * Shows a paged list of forum topics for one module, and in Subscribed mode the subscribed forums
 * as well, choosing what to fetch from the display mode in its arguments. onActivityCreated reads
 * the arguments, sets up the list, spacer header, loading footer and FAB, then starts a
 * LoadTopicsTask unless one already exists. The task fetches page page+1 in the background, and
 * onPostExecute turns forums and topics into ForumListItem rows that are appended to TopicAdapter.
 * Reaching the end of the list, the refresh item, swipe refresh and a new-topic result all start
 * further loads. Each of these except the scroll listener first clears the adapter, calls
 * restartPaging and sets page back to -1. The fields page, hasMore, loading and loadTask are
 * shared by the UI callbacks and the task, and a tapped row either opens a forum or is handed to
 * the host activity.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.FAHAD780.anime.news.R;

import app.core.api.ShareTextBuilder;
import app.core.common.Constants.PageType;
import app.core.common.Constants.TopicListMode;
import app.core.data.model.Forum;
import app.core.data.model.ForumCatalog;
import app.core.data.model.ForumListItem;
import app.core.data.model.Topic;
import app.common.BackgroundTask;
import app.core.helper.ColorUtils;
import app.common.MenuIconTinter;
import app.util.ColorParser;
import app.util.DateFormatter;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Receives the search box callbacks, the swipe refresh callback and the observable list's scroll
 * callbacks. The host activity must implement OnTopicSelectedListener, which onAttach checks.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks{
    /**
     * Implemented by the host activity and called by selectTopicItem with the module, forum and
     * topic ids of a tapped topic row.
     */
    public interface OnTopicSelectedListener {
        public void onTopicOpened(Long moduleId, String forumId, String topicId);
    }

    /**
     * Spacer header, created only when the host is ForumSearchActivity or MainActivity.
     */
    public View headerView;
    public MainActivity mainActivity;
    public OnTopicSelectedListener listener;
    public long moduleId;
    /**
     * Either 0 or 1. List positions count the header but adapter indexes do not, so adapter index
     * = list position − headerCount; with the header, a tap at list position 3 reads adapter item
     * 2.
     */
    public int headerCount;
    public TopicListMode displayMode;
    public ForumCatalog forumCatalog;
    public View footerView;
    public TextView emptyView;
    public ObservableListView listView;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Used only by onRefresh, to stop the swipe spinner after a delay.
     */
    public final Handler handler = new Handler();
    /**
     * userName and userId are passed to the Participated, StartedBy and RepliedBy fetches;
     * searchQuery is used only in Search mode.
     */
    public String userName;
    public String userId;
    public String searchQuery;
    /**
     * Stays true until a page returns fewer than pageSize topics, or the mode is StartedBy or
     * RepliedBy, which return everything at once. Once false, scrolling stops loading and the
     * footer is removed, until a reload sets it again (restartPaging).
     */
    public boolean hasMore = true;
    public Module module;
    /**
     * Page length asked of the server; a page with fewer topics than this ends paging.
     */
    public int pageSize = 20;
    /**
     * Index of the last page added to the list, with -1 meaning none yet. The task asks for
     * page+1, and page only grows in onPostExecute after a usable result. For example, after the
     * first load page is 0, so the next scroll asks for page 1.
     */
    public int page = -1;
    public ApplicationContext appContext;
    /**
     * Null only until the first load starts. onActivityCreated and the refresh paths read its
     * status to decide whether a load is still running.
     */
    public LoadTopicsTask loadTask;
    public TopicAdapter forumAdapter;
    /**
     * Set when a load starts; the scroll listener starts no new load while it is true. It is
     * cleared when the load ends, whether or not a page was added.
     */
    public boolean loading = false;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu to true only in Browse mode; onActivityCreated and the scroll
     * gestures read it to decide whether the FAB is shown.
     */
    public boolean showFab = false;
    public int offset = 0;
    public String forumId;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Enables the refresh item each time the menu is prepared.
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            // A refresh tapped while a load is still running is ignored, so two tasks never append
            // pages at once.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (displayMode == TopicListMode.Subscribed) {
                    //reset subscribed posts on refresh
                    appContext.forumManager.resetSubscribedTopics(moduleId);
                }

                // Old rows are cleared first so the reloaded page 0 is not appended after them.
                // With the adapter empty, onPreExecute shows the progress bar while both views are
                // hidden.
                if (forumAdapter != null) {
                    forumAdapter.clear();
                    forumAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // restartPaging brings back the footer if paging had ended. page = -1 makes the
                // new task ask for page 0.
                restartPaging();
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } else if (id == R.id.menu_new_thread) {
            // A user who is not signed in is sent to sign in, with no result expected. A signed-in
            // user opens the new-topic screen with request code 4, whose result onActivityResult
            // handles.
            if (!forumCatalog.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                this.startActivityForResult(intent, 4);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is used by both the new-topic menu item and the FAB. Only
        // RESULT_FIRST_USER reloads; RESULT_OK and RESULT_CANCELED leave the list as it is.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // Same reset as the refresh item: clear the rows, reopen paging and reload from
                // page 0.
                if (forumAdapter != null) {
                    forumAdapter.clear();
                    forumAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                restartPaging();
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root layout's layout_* attributes are not applied
        // against the container.
        View v = inflater.inflate(R.layout.forum_topic_card, null);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails with ClassCastException when the host does not implement
            // OnTopicSelectedListener, and attaching then throws.
            listener = (OnTopicSelectedListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All setup is inside one try, so an exception anywhere is logged and the remaining steps
        // for this view are skipped.
        try {
            Bundle bundle = getArguments();
            // getLong returns 0 when ARG_MODULE_ID is missing. appContext was already set in
            // onCreate, which runs before this method.
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            module = appContext.database.getModule(moduleId);
            forumCatalog = appContext.forumManager.getCatalog(moduleId);

            // The display mode decides which fetch doInBackground runs and, through
            // onCreateOptionsMenu, whether the FAB and new-thread item are shown.
            displayMode = (TopicListMode)bundle.getSerializable("ARG_DISPLAY_MODE");
            // forumId stays null when the argument is absent, which happens in the modes that are
            // not tied to one forum.
            if(bundle.containsKey("ARG_FORUM_ID")){
                forumId = bundle.getString("ARG_FORUM_ID");
            }

            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView)view.findViewById(R.id.list);
            headerCount = 0;

            // The header height is the action bar height plus 4 dp, or plus 54 dp under
            // MainActivity. For example, with a 168 px action bar and 3 px per dp, the header is
            // 168 + 162 = 330 px under MainActivity.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                /**
                 * Add a placeholder header so that the first item isn't blocked by the toolbar
                 */
                int headerHeight = 4;
                if (getActivity() instanceof MainActivity) {
                    headerHeight += 50;
                }
                headerView = new View(getActivity());
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getActionBarHeight() + DimensionUtils.dpToPx(appContext, headerHeight));
                headerView.setLayoutParams(lp);
                headerView.setMinimumHeight(getActionBarHeight());
                // A clickable header handles its own taps, so the list's item click listener,
                // which casts every item to ForumListItem, is not called for it.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Routes up and down scroll gestures to onUpOrCancelMotionEvent.
            listView.setScrollViewCallbacks(this);
            // Setup FAB
            fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            try {
                // The theme's FAB colour string is parsed here, and the pressed colour is the same
                // colour darkened by 0.2. If the string cannot be parsed, the exception is logged
                // and the FAB keeps its default colours.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeSettings().FloatActionButtonBgColor));
                fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getThemeSettings().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // On first creation showFab is still false, because onCreateOptionsMenu sets it later.
            // On a re-created view it keeps its last value.
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // Same sign-in check and new-topic launch as the menu_new_thread item, using the same
            // request code 4.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forumCatalog.isSignedIn()){
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        getActivity().startActivity(intent);
                    }else{
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        ForumTopicFragment.this.startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until a load finishes, so only the progress bar shows.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // A long press on a row leads to onCreateContextMenu.
            registerForContextMenu(listView);
            if (appContext.themeManager.isDark()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // position counts the header, so headerCount is subtracted to get the adapter
                    // index. The footer was added as not selectable, so it never arrives here.
                    ForumListItem item = (ForumListItem)parent.getItemAtPosition(position);
                    if (item.type == ForumListItem.ItemType.Forum) {
                        openForumItem(position - headerCount);
                    } else {
                        selectTopicItem(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // load the next page when the end of the list is reached
                    if (hasMore) {
                        // totalItemCount counts the header and footer, so the end is reached once
                        // the footer is on screen. For example, 1 header + 20 rows + footer = 22,
                        // and firstVisibleItem 15 with 7 visible gives 22, which starts the next
                        // page.
                        if (visibleItemCount > 0 && totalItemCount > 0) {
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                if (!loading) {
                                    // Needs an existing, finished task; loading also covers the
                                    // time between execute() and the end of onPostExecute.
                                    if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                        loadTask = new LoadTopicsTask();
                                        loadTask.execute();
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // The loading footer is only added while more pages may exist. After the last page, a
            // re-created view gets no footer. It holds no topic, so it takes no taps.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A non-null task means this fragment's fields survived while its view was rebuilt,
            // for example on return from the back stack. In that case the existing adapter is
            // reused rather than reloaded. If that task is still running, its onPostExecute
            // attaches the adapter, because the new list has none.
            if(loadTask != null ){
                if(loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED){
                    //we've load enough so display list view
                    if(forumAdapter != null){
                        if(forumAdapter.getCount() > 0){
                            listView.setAdapter(forumAdapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }else{
                            listView.setAdapter(forumAdapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }else {
                        // No adapter after a finished task means no rows were ever added, so the
                        // empty view is shown.
                        listView.setAdapter(forumAdapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // First creation: start loading page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // mainActivity stays null under other hosts, and onUpOrCancelMotionEvent then leaves the
        // toolbar alone.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            // Getting the search menu item.
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            searchMenuItem = searchItem;

            // Search mode 1 makes the item visible, but the block below sets its visibility again
            // in every branch, so that block decides the final state.
            if (appContext.uiConfig.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // The search item stays visible only when the user is signed in or search is enabled,
            // and only under MainActivity; only there is the SearchView wired up.
            if (forumCatalog.isSignedIn() || forumCatalog.isSearchEnabled()) {
                searchItem.setVisible(true);
                // Search box is only visible on main activity
                if (this.getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchItem.setVisible(true);

                } else {
                    searchItem.setVisible(false);
                }
            } else {
                searchItem.setVisible(false);
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);
            // The new-thread item and the FAB both appear only in Browse mode. showFab is stored
            // so that onActivityCreated can restore the FAB when the view is rebuilt.
            menuNewThread.setVisible((displayMode == TopicListMode.Browse));
            showFab = (displayMode == TopicListMode.Browse);
            if (showFab) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // A white action bar gets white-tinted icons; any other colour gets grey600 icons.
            int actionBarBgColor = ColorParser.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor);
            if (actionBarBgColor == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);

                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewThread, R.color.white);

                searchItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);

                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewThread, R.color.grey600);

                searchItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchItem, R.color.grey600);
            }

            // Subscription toggling is offered from the long-press context menu, not from this
            // menu.
            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            menuToggleSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called from onCreateOptionsMenu only after searchView has been taken from the search item
     * under MainActivity.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // The box starts collapsed to its icon until it is tapped.
            searchView.setIconifiedByDefault(true);

            searchView.setQueryHint(this.getString(R.string.search));

            // Getting the 'search' service
            SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);

            // Connects the box to the host activity's searchable configuration; getSearchableInfo
            // returns null when the activity declares none.
            if (searchManager != null) {
                // Getting the SearchableInfo.
                SearchableInfo searchableInfo = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                // Setting the searchable configuration to the SearchView.
                searchView.setSearchableInfo(searchableInfo);
            }

            // Adding on query listener for our search view.
            searchView.setOnQueryTextListener(this);

            // Adding on close listener for our search view.
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Query submitted: open the forum search screen
    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query opens ForumSearchActivity with the module id and the query.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);

        // Collapses the expanded box so it is closed when the user comes back.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Returning true marks the submit as handled, so the SearchView does not launch its own
        // search intent.
        return true;
    }

    // Query text changed
    @Override
    public boolean onQueryTextChange(String newText) {
        // false leaves the text change to the SearchView's default handling; typing does not
        // filter the list.
        return false;
    }

    // Search view closed
    @Override
    public boolean onClose() {
        // false lets the SearchView clear and collapse itself as usual.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records the current page type with the page tracker on every resume.
        appContext.pageTracker.setCurrentPage(PageType.FeedArticleView);

        // The host layout may have no app_bar_search, hence the null check. It is shown only in
        // search mode 2.
        TextView appSearchButton = ((TextView)getActivity().findViewById(R.id.app_bar_search));
        if (appSearchButton != null) {
            // A tap expands the menu's search action view; searchMenuItem is assigned in
            // onCreateOptionsMenu.
            appSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.uiConfig.getSearchMode() == 2) {
                appSearchButton.setVisibility(View.VISIBLE);
            } else {
                appSearchButton.setVisibility(View.GONE);
            }
        }

        // Makes this fragment's menu items visible again on each resume.
        setMenuVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Loads one page. The list fields are filled in doInBackground and read in onPostExecute.
     * success and errorMessage change only in StartedBy and RepliedBy modes, from the server's
     * ListResult; in other modes success stays true.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public boolean success = true;
        public String errorMessage;
        public List<Topic> topics;
        public List<Topic> pinnedTopics;
        public List<Topic> announcements;
        public List<Forum> forums;

        @Override
        public void onPreExecute() {
            // Set before any background work so the scroll listener cannot start a second load.
            loading = true;

            // The progress bar appears only when the list is empty, that is on the first load or
            // after a reset. Later pages rely on the footer.
            if (forumAdapter == null || forumAdapter.getCount() == 0) {
                // only show progress bar when there are no posts
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {

                // Computed from page as it is when the work starts. page itself changes only in
                // onPostExecute, so a failed load asks for the same page next time.
                int currentPage = page + 1;

                // The forum configuration is loaded only the first time, while the catalog has
                // none.
                if (forumCatalog.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (forumCatalog.forumData == null) {
                    if (!appContext.forumManager.hasSession()) {
                        // These locals hide the fragment's userName and userId fields. The stored
                        // credentials are used only to sign in when there is no session yet.
                        String userName = appContext.credentialManager.getUserName(forumCatalog);
                        String userId = appContext.credentialManager.getUserId(forumCatalog);
                        appContext.forumManager.signIn(userName, userId);
                    }
                    appContext.forumManager.loadForums(moduleId);
                }

                if (displayMode == TopicListMode.Browse) {
                    // Only page 0 also fetches the "TOP" and "ANN" lists; onPostExecute places
                    // them above the regular topics.
                    if (currentPage == 0) {
                        pinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "ANN");
                    }

                    topics = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "");

                } else if (displayMode == TopicListMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, currentPage, pageSize);
                    // Subscribed forums are fetched only with page 0, so their rows appear once,
                    // at the top.
                    if (currentPage == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == TopicListMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, currentPage, pageSize, userName, userId);
                } else if (displayMode == TopicListMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, currentPage, pageSize);
                } else if (displayMode == TopicListMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, currentPage, pageSize);
                } else if (displayMode == TopicListMode.StartedBy) {
                    // This mode fetches everything at once, with no page arguments; the server's
                    // message and success flag are kept for onPostExecute.
                    ShareTextBuilder.ListResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    // Written on the background thread; onPostExecute then removes the footer.
                    hasMore = false;
                } else if (displayMode == TopicListMode.RepliedBy) {
                    ShareTextBuilder.ListResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == TopicListMode.Search) {
                    // Uses searchQuery from the fragment's arguments.
                    topics = appContext.forumManager.searchTopics(moduleId, currentPage, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // false sends onPostExecute to its generic error branch.
                return false;
            }

            // true even when no list was filled; onPostExecute checks for null lists.
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Cleared first, so a later scroll can load again even if the fragment has been
            // detached.
            loading = false;
            try {
                // Once detached, the result is dropped without touching any view, and page is not
                // advanced.
                if (!isAdded()) {
                    return;
                }

                // Reached only when StartedBy or RepliedBy reported failure. Existing rows stay
                // visible; the empty view shows only when there are none.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (forumAdapter != null && forumAdapter.getCount() > 0) {
                        //we've load enough so display list view
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    hideProgressBar();
                    return;
                }

                if (result != null && result) {
                    // No topics and no forums counts as an empty result, and page is not advanced.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                        hideProgressBar();
                        return;
                    }

                    // The only place page advances; the first good result takes it from -1 to 0.
                    page++;

                    if (page == 0) {
                        // Each pinned topic is inserted at index 0, which reverses their order,
                        // and announcements are then inserted ahead of them. For example, pinned
                        // [P1, P2] and announcements [A1] become [A1, P2, P1, regular topics…].
                        // Deleted entries are skipped.
                        if (pinnedTopics != null && pinnedTopics.size() > 0) {
                            for (Topic topic : pinnedTopics) {
                                if (!topic.isDeleted) {
                                    topic.isSticky = true;
                                    topics.add(0, topic);
                                }
                            }
                        }

                        if (announcements != null && announcements.size() > 0) {
                            for (Topic topic : announcements) {
                                if (!topic.isDeleted) {
                                    topic.isAnnouncement = true;
                                    topics.add(0, topic);
                                }
                            }
                        }
                    }

                    // Forum rows come first, followed by topic rows.
                    List<ForumListItem> items = new ArrayList<ForumListItem>();

                    if (forums != null && forums.size() > 0) {
                        for (Forum forum : forums) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItem.ItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.forumDescription = forum.description;
                            item.isNew = forum.hasNewPosts;
                            item.forumLogoUrl = forum.logoUrl;
                            items.add(item);
                        }
                    }

                    // Each topic is copied field by field into a ForumListItem row.
                    for (Topic topic : topics) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.isNew = topic.isNew;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorLogin = topic.authorLogin;
                        item.likeCount = topic.likeCount;
                        item.lastReplyDate = topic.lastReplyDate;
                        item.postDate = topic.postDate;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canApprove = topic.canApprove;
                        item.canRename = topic.canRename;
                        item.isApproved = topic.isApproved;
                        item.isMoved = topic.isMoved;
                        items.add(item);
                    }

                    // The first adapter chooses its item layout from the dark or light theme, and
                    // later pages are added to it. The ArrayAdapter resource is not used for rows,
                    // because getView inflates its own layouts.
                    if (forumAdapter == null) {
                        if (appContext.themeManager.isDark()) {
                            forumAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            forumAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(forumAdapter);
                    } else {
                        // The list may have no adapter after its view was rebuilt while a load was
                        // running, so it is attached here.
                        forumAdapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(forumAdapter);
                        }
                    }

                    // On page 0 the count includes pinned and announcement topics. For example, 15
                    // regular + 3 pinned = 18 < 20 ends paging, while 18 regular + 3 pinned = 21
                    // keeps it open.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // Also runs for StartedBy and RepliedBy, where doInBackground already set
                    // hasMore to false.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (forumAdapter != null && forumAdapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // After the first page, the list scrolls to the first row below the spacer
                    // header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    hideProgressBar();
                } else {
                    // Rows of earlier pages stay visible; the empty view shows only with none.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    if (forumAdapter == null || forumAdapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    hideProgressBar();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Runs before onActivityCreated, so the swipe layout is ready before the first load starts.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize swipe refresh layout
        swipeRefresh = (MultiSwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is moved down by the action bar height plus 50 dp, so it appears below the
        // toolbar area.
        int progressOffset = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, swipeStart + progressOffset, swipeEnd + progressOffset);
        // The pull gesture works whether the list or the empty view is showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDark()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    // Swipe-to-refresh callback
    @Override
    public void onRefresh() {
        // The swipe spinner is stopped after 1000 ms however long the load takes; the list's own
        // progress bar covers the load.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Same reset as the menu refresh item: ignored while a load is running, otherwise the list
        // is cleared and reloaded from page 0.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            if (displayMode == TopicListMode.Subscribed) {
                //reset subscribed posts on refresh
                appContext.forumManager.resetSubscribedTopics(moduleId);
            }

            if (forumAdapter != null) {
                forumAdapter.clear();
                forumAdapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            restartPaging();
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * A reload pages from the start again: after the last page hasMore is set again and a new
     * loading footer is added.
     */
    public final void restartPaging() {
        // Acts only after paging had ended, when the footer had been removed, so at most one
        // footer is in the list.
        if (!hasMore) {
            hasMore = true;
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
            listView.addFooterView(footerView, null, false);
        }
    }

    /**
     * Fades the progress bar out; FadeOutListener hides it when the animation ends. Nothing
     * happens when the fragment has no view.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shows the progress bar at once. If there is no view, the exception is caught and logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the progress bar to GONE when the fade ends, so it stops taking up layout space.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Does nothing here
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Does nothing here
        }
    }

    /**
     * One holder class serves both row kinds. Forum rows fill only forumIconView and
     * forumNameView, and topic rows fill the rest.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCountView;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView avatarView;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView forumNameView;
        public ImageView forumIconView;
    }

    /**
     * Shows two row kinds, keyed by the ForumListItem.ItemType ordinal. getView and
     * getItemViewType read rows through the fragment's forumAdapter field, which holds this
     * adapter once it has been assigned.
     */
    public class TopicAdapter extends ArrayAdapter<ForumListItem> {
        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;

        public TopicAdapter(Context context, int resource, List<ForumListItem> items, int itemLayoutResId) {
            super(context, resource, items);
            appContext = (ApplicationContext)context.getApplicationContext();
            layoutResId = itemLayoutResId;
            // The inflater comes from the application context, so rows are inflated without the
            // activity's theme; colours are set by hand in getView.
            inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The list recycles views separately for each view type, so convertView here always
            // has the layout of this row kind and its tag holds a matching ViewHolder.
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder viewHolder = null;

                    if (view == null) {
                        if (appContext.themeManager.isDark()) {
                            view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        viewHolder = new ViewHolder();
                        viewHolder.forumIconView = (ImageView) view.findViewById(R.id.icon);
                        viewHolder.forumNameView = (TextView) view.findViewById(R.id.title);
                        view.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    ForumListItem entry = forumAdapter.getItem(position);
                    viewHolder.forumNameView.setText(entry.forumName);

                    if (appContext.themeManager.isDark()) {
                        // A forum that has no new posts is dimmed, but only when unread tracking
                        // is on and the user is signed in; otherwise it uses the title colour.
                        if (forumCatalog.isUnreadTrackingEnabled() && forumCatalog.isSignedIn() && !entry.isNew) {
                            viewHolder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            viewHolder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            viewHolder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            viewHolder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumCatalog.isUnreadTrackingEnabled() && forumCatalog.isSignedIn() && !entry.isNew) {
                            viewHolder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            viewHolder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            viewHolder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            viewHolder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder viewHolder = null;

                    if (view == null) {
                        view = inflater.inflate(layoutResId, null, false);
                        viewHolder = new ViewHolder();
                        viewHolder.titleView = (TextView) view.findViewById(R.id.topictitle);
                        viewHolder.replyCountView = (TextView) view.findViewById(R.id.reply_num);
                        viewHolder.replyIcon = (ImageView) view.findViewById(R.id.reply_icon);
                        viewHolder.breaker = (ImageView) view.findViewById(R.id.breaker);
                        viewHolder.likeCountView = (TextView) view.findViewById(R.id.like_num);
                        viewHolder.likeIcon = (ImageView) view.findViewById(R.id.like_icon);
                        viewHolder.breaker3 = (ImageView) view.findViewById(R.id.breaker3);
                        viewHolder.viewCountView = (TextView) view.findViewById(R.id.view_num);
                        viewHolder.viewIcon = (ImageView) view.findViewById(R.id.view_icon);
                        viewHolder.breaker2 = (ImageView) view.findViewById(R.id.breaker2);
                        viewHolder.subscribeIcon = (ImageView) view.findViewById(R.id.subscribe_icon);

                        viewHolder.authorView = (TextView) view.findViewById(R.id.topicauthor);
                        viewHolder.shortContentView = (TextView) view.findViewById(R.id.shortcontent);
                        viewHolder.timeView = (TextView) view.findViewById(R.id.topictime);
                        viewHolder.avatarView = (SimpleDraweeView) view.findViewById(R.id.usericon);
                        viewHolder.stickyIcon = (ImageView) view.findViewById(R.id.topic_sticky);
                        viewHolder.announcementIcon = (ImageView) view.findViewById(R.id.topic_ann);
                        viewHolder.closedIcon = (ImageView) view.findViewById(R.id.close);

                        viewHolder.forumTitleLayout = (RelativeLayout)view.findViewById(R.id.forumtitle_lay);
                        viewHolder.forumTitleView = (TextView)view.findViewById(R.id.forumtitle);

                        view.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    ForumListItem entry = forumAdapter.getItem(position);

                    // Topic titles use the same dimming rule as forum rows: dimmed when not new,
                    // if unread tracking is on and the user is signed in.
                    if (appContext.themeManager.isDark()) {
                        if (forumCatalog.isUnreadTrackingEnabled() && forumCatalog.isSignedIn() && !entry.isNew) {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumCatalog.isUnreadTrackingEnabled() && forumCatalog.isSignedIn() && !entry.isNew) {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    if (entry.isDeleted) {
                        // Strike-through is set or cleared by bit operations on the existing
                        // flags, so a recycled view from a deleted topic does not keep it.
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    viewHolder.titleView.setText(entry.title);

                    if (appContext.themeManager.isDark()) {
                        viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to authorDisplayName to authorLogin;
                    // if all are null the text is empty.
                    String authorName = entry.authorName;
                    if (authorName == null) {
                        authorName = entry.authorDisplayName;
                    }
                    if (authorName == null) {
                        authorName = entry.authorLogin;
                    }
                    if (authorName == null) {
                        viewHolder.authorView.setText("");
                    } else {
                        viewHolder.authorView.setText(authorName);
                    }

                    // A zero or negative count hides both the number and its icon.
                    if (entry.viewCount > 0) {
                        viewHolder.viewCountView.setText(String.valueOf(entry.viewCount));
                        viewHolder.viewCountView.setVisibility(View.VISIBLE);
                        viewHolder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.viewCountView.setVisibility(View.GONE);
                        viewHolder.viewIcon.setVisibility(View.GONE);
                    }

                    if (entry.replyCount > 0) {
                        viewHolder.replyCountView.setText(String.valueOf(entry.replyCount));
                        viewHolder.replyCountView.setVisibility(View.VISIBLE);
                        viewHolder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.replyCountView.setVisibility(View.GONE);
                        viewHolder.replyIcon.setVisibility(View.GONE);
                    }

                    // breaker3 is shown and hidden together with the like count.
                    if (entry.likeCount > 0) {
                        viewHolder.likeCountView.setText(String.valueOf(entry.likeCount));
                        viewHolder.likeCountView.setVisibility(View.VISIBLE);
                        viewHolder.likeIcon.setVisibility(View.VISIBLE);
                        viewHolder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.likeCountView.setVisibility(View.GONE);
                        viewHolder.likeIcon.setVisibility(View.GONE);
                        viewHolder.breaker3.setVisibility(View.GONE);
                    }

                    // The last reply date is preferred; the post date is used only when there is
                    // no reply date.
                    Date tpcMsgDate = null;
                    if (entry.lastReplyDate != null) {
                        tpcMsgDate = entry.lastReplyDate;
                    } else {
                        if (entry.postDate != null) {
                            tpcMsgDate = entry.postDate;
                        }
                    }

                    if (tpcMsgDate != null) {
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        // A date that falls on today shows only the time; any other day shows the
                        // date. Both use the default time zone.
                        if (DateFormatter.isSameDay(tpcMsgDate, new Date())) {
                            viewHolder.timeView.setText(DateFormatter.formatTime(appContext, tpcMsgDate, TimeZone.getDefault()));
                        } else {
                            viewHolder.timeView.setText(DateFormatter.formatDate(appContext, tpcMsgDate, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date the time view stays visible but empty, so it still counts
                        // in the separator logic below.
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        viewHolder.timeView.setText("");
                    }

                    if (entry.shortContent != null && entry.shortContent.length() > 0) {
                        viewHolder.shortContentView.setText(entry.shortContent);
                        viewHolder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.shortContentView.setVisibility(View.GONE);
                    }

                    // An empty or missing URL falls back to the default avatar for the current
                    // theme.
                    if (entry.avatarUrl != null && entry.avatarUrl.length() > 0) {
                        Uri imageUri = Uri.parse(entry.avatarUrl);
                        viewHolder.avatarView.setImageURI(imageUri);
                    } else {
                        if (appContext.themeManager.isDark()) {
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (entry.isClosed) {
                        viewHolder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.closedIcon.setVisibility(View.GONE);
                    }

                    if (entry.isSticky) {
                        viewHolder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (entry.isAnnouncement) {
                        viewHolder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Show the separators only between visible footer entries
                    viewHolder.breaker.setVisibility(View.GONE);
                    viewHolder.breaker2.setVisibility(View.GONE);
                    // Counts visible reply, view and time entries. Because the time view is always
                    // visible here, the count is 1 to 3.
                    int bCount = 0;

                    if (viewHolder.replyCountView.getVisibility() == View.VISIBLE) {
                        bCount += 1;
                    }

                    if (viewHolder.viewCountView.getVisibility() == View.VISIBLE) {
                        bCount += 1;
                    }

                    if (viewHolder.timeView.getVisibility() == View.VISIBLE) {
                        bCount += 1;
                    }

                    // With 3 entries both separators show. With 2, the reply and view pair without
                    // the time shows only breaker, and any other pair shows only breaker2. For
                    // example, 0 replies and 12 views gives a count of 2 and shows breaker2 only.
                    if (bCount == 3) {
                        viewHolder.breaker.setVisibility(View.VISIBLE);
                        viewHolder.breaker2.setVisibility(View.VISIBLE);
                    } else if (bCount == 2) {
                        if (viewHolder.replyCountView.getVisibility() == View.VISIBLE && viewHolder.viewCountView.getVisibility() == View.VISIBLE && viewHolder.timeView.getVisibility() == View.GONE) {
                            viewHolder.breaker.setVisibility(View.VISIBLE);
                            viewHolder.breaker2.setVisibility(View.GONE);
                        } else {
                            viewHolder.breaker.setVisibility(View.GONE);
                            viewHolder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribe icon follows the row's isSubscribed flag, so
                    // notifyDataSetChanged redraws it after ToggleSubscriptionTask changes the
                    // flag.
                    if (entry.isSubscribed) {
                        viewHolder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // You should register the view types in getViewTypeCount,
            // and this method is just a mapping.
            ForumListItem item = forumAdapter.getItem(position);
            // Each ordinal must be below getViewTypeCount, or the list's view recycling fails.
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of row kinds that getItemViewType can return.
            return 2;
        }
    }

    /**
     * Reads actionBarSize from the activity's theme in pixels and returns -1 when it is not set.
     * The header and the swipe spinner offset use it.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = -1;
        int[] abSzAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight= a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Takes a list position that counts the header. It returns null for rows that are off screen
     * and otherwise the matching child view. For example, with first visible 5, position 7 returns
     * child 2.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }
            return listView.getChildAt(position - listView.getFirstVisiblePosition());
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }

        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position counts the header, so headerCount is subtracted to find the row.
            ForumListItem topicItem = forumAdapter.getItem(info.position - headerCount);
            String title = topicItem.title;
            if (null != title) {
                menu.setHeaderTitle(title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);

            // Subscribing needs a signed-in user, so the item is hidden otherwise.
            if (!forumCatalog.isSignedIn()) {
                menuToggleSubscribe.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the fragment the user can see handles the choice. Returning false lets another
        // fragment that registered a context menu receive it.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // The raw list position is passed because toggleSubscription needs it to find
                    // the on-screen row; sharing takes the adapter index.
                    toggleSubscription(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        } else
            return false;

        return super.onContextItemSelected(item);
    }

    public final void openForumItem(int position) {
        try {
            ForumListItem item = forumAdapter.getItem(position);
            // Passes "-1" as the parent forum id, which openForum compares with forumId.
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void selectTopicItem(int position) {
        try {
            ForumListItem item = forumAdapter.getItem(position);
            // Only topic rows are opened; a null row or a forum row is ignored.
            if (item == null) {
                return;
            }
            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            // The tapped row is stored in the forum session before the host is told to open it.
            appContext.forumSession.selectedItem = item;
            listener.onTopicOpened(moduleId, item.forumId, item.topicId);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * position is a list position that counts the header. The visible row's icon is flipped at
     * once, and the task receives the adapter index.
     */
    public final void toggleSubscription(int position) {
        try {
            ForumListItem item = forumAdapter.getItem(position - headerCount);
            boolean subscribed = item.isSubscribed;

            if (subscribed) {
                ((ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
            } else {
                ((ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
            }

            new ToggleSubscriptionTask(position - headerCount).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Flips one topic's subscription on the server. Success keeps the change, and failure undoes
     * it.
     */
    public class ToggleSubscriptionTask extends BackgroundTask<Void, Void, ShareTextBuilder.ActionResult> {
        public ForumListItem topicItem;
        public int position;

        public ToggleSubscriptionTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            // Shows the progress bar at once, even for rows that are not topics.
            super.onPreExecute();
            showProgressBar();
            try {
                topicItem = forumAdapter.getItem(position);
                // Rows that are not topics cancel the task before any server call.
                if (topicItem == null || topicItem.type != ForumListItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ShareTextBuilder.ActionResult doInBackground(Void... params) {
            try {
                // The flag is flipped before the server call. A thrown exception returns null,
                // which onPostExecute reports as a failure, flipping the flag and icon back.
                if (topicItem.isSubscribed) {
                    topicItem.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topicItem.topicId);
                } else {
                    topicItem.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topicItem.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(ShareTextBuilder.ActionResult result) {
            hideProgressBar();
            // A null result or a reported failure flips the flag back, and notifyDataSetChanged
            // redraws the icon from it. The server's message is shown if there is one, otherwise a
            // generic error.
            if (result == null || !result.success) {
                topicItem.isSubscribed = !topicItem.isSubscribed;
                forumAdapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * position is an adapter index; only topic rows are shared.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem item = forumAdapter.getItem(position);

            if (item == null) {
                return;
            }
            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            String body = ShareTextBuilder.build(
                    forumCatalog,
                    item.topicId,
                    item.title,
                    item.forumId,
                    item.isAnnouncement);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // The shared text is the title, a blank line, then the body from ShareTextBuilder; the
            // title is also the subject.
            share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + body);
            share.setType("text/plain");
            // The chooser lets the user pick which app receives the text.
            startActivity(Intent.createChooser(share, getString(R.string.share)));

        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Replaces the current screen with either a topic list for the forum or a browse screen for
     * its sub-forums, chosen from the forum's data.
     */
    public void openForum(Long moduleId, String forumId, String parentForumId) {
        try {
            boolean isMainForum = false;
            ForumCatalog catalog = appContext.forumManager.getCatalog(moduleId);
            Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            // A forum the manager cannot find is ignored.
            if (forum == null) {
                return;
            }

            // a forum that is the parent of another forum is browsed, not listed
            if (!forum.isCategory) {
                // Searches every forum in the catalog for one whose parentId equals forumId;
                // finding one marks this forum as a parent.
                for (Forum subForum : catalog.forums) {
                    if (subForum.parentId.equals(forumId)) {
                        isMainForum = true;
                        break;
                    }
                }
            }

            // && binds tighter than ||, so the condition is (not a category and not a parent) or
            // (parentForumId == forumId). A forum with neither property gets a topic list;
            // otherwise a ForumBrowseFragment opens.
            if (!forum.isCategory && !isMainForum || parentForumId == forumId) {
                Fragment fragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", TopicListMode.Browse);
                fragment.setArguments(bundle);

                // The transaction goes through the parent fragment's child manager and is added to
                // the back stack, so Back returns to this list.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                // The browse screen takes its ids under the keys "ForumId" and "ModuleId", not the
                // ARG_ keys used above.
                Fragment fragment = new ForumBrowseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);
                fragment.setArguments(bundle);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Required by ObservableScrollViewCallbacks; scroll offsets are not used.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Required by the interface; touch-down needs no action.
     */
    @Override
    public void onDownMotionEvent() {

    }

    /**
     * UP hides the toolbar and the mini player if shown; DOWN shows them if hidden. The FAB
     * is only touched when showFab is true (Browse mode), and the toolbar only under MainActivity.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            // Checking isHidden first avoids animating the FAB again on every repeated UP or DOWN
            // gesture.
            if (showFab && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab && fab.isHidden()) {
                fab.show(true);
            }
        }

        if (mainActivity != null) {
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

    }
}
