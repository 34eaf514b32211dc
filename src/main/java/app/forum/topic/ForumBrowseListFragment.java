package app.forum.topic;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.common.BackgroundTask;
import app.core.common.Constants.TopicListMode;
import app.core.data.model.Forum;
import app.core.data.model.ForumCatalog;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum list ForumBrowseFragment hosts: the forums under "ForumId", or the top level when it
 * is null. A tap opens the forum as ForumTopicFragment.openForum does; the options menu opens the
 * topic lists by mode and the conversations. Everything opened goes into the parent's
 * (ForumBrowseFragment's) child fragment manager with the back stack.
 */
public class ForumBrowseListFragment extends Fragment {
    private static final int[] MODE_ITEMS = {R.id.menu_subscribed, R.id.menu_participated, R.id.menu_unread,
            R.id.menu_timeline, R.id.menu_started_by_me, R.id.menu_replied_by_me};
    private static final TopicListMode[] MODES = {TopicListMode.Subscribed, TopicListMode.Participated,
            TopicListMode.Unread, TopicListMode.Timeline, TopicListMode.StartedBy, TopicListMode.RepliedBy};

    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public TextView emptyView;
    public View progressView;
    public ForumAdapter forumAdapter;
    public LoadForumsTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_browse_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        progressView = view.findViewById(R.id.progress);
        // MainActivity's toolbar and tab strip lie over the list, as over ForumTopicFragment's,
        // whose header has the same height.
        TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int top = a.getDimensionPixelSize(0, 0) + DimensionUtils.dpToPx(appContext, 54);
        a.recycle();
        listView.setPadding(0, top, 0, 0);
        listView.setOnItemClickListener((parent, v, position, id) -> openForum(this, moduleId, forumAdapter.getItem(position).id, forumId));
        // Retained instance (see ForumBrowseFragment): a re-created view shows the forums loaded
        // before; a load still running fills it when it ends.
        if (forumAdapter != null) {
            showForums();
        } else if (loadTask == null) {
            loadTask = new LoadForumsTask();
            loadTask.execute();
        }
        return view;
    }

    public final void showForums() {
        progressView.setVisibility(View.GONE);
        listView.setAdapter(forumAdapter);
        listView.setVisibility(forumAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(forumAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the catalog as ForumTopicFragment's LoadTopicsTask does (config, sign-in with the
     * stored user, forums), then keeps the forums whose parent is forumId, or "-1" (the top level)
     * when forumId is null. A forum with sub-forums (no category) comes first itself, its row
     * opening its own topics. Null means the load failed.
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, List<Forum>> {
        @Override
        public List<Forum> doInBackground(Void... params) {
            try {
                ForumCatalog catalog = appContext.forumManager.getCatalog(moduleId);
                if (catalog.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (catalog.forumData == null) {
                    if (!appContext.forumManager.hasSession()) {
                        appContext.forumManager.signIn(appContext.credentialManager.getUserName(catalog), appContext.credentialManager.getUserId(catalog));
                    }
                    appContext.forumManager.loadForums(moduleId);
                }
                List<Forum> forums = new ArrayList<Forum>();
                for (Forum forum : catalog.forums) {
                    if (forum.parentId.equals(forumId == null ? "-1" : forumId) || forum.id.equals(forumId) && !forum.isCategory) {
                        forums.add(forum);
                    }
                }
                return forums;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Forum> forums) {
            if (!isAdded()) {
                return;
            }
            if (forums == null) {
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                forums = new ArrayList<Forum>();
            }
            forumAdapter = new ForumAdapter(forums);
            if (getView() != null) {
                showForums();
            }
        }
    }

    /**
     * One forum_browse_item_card row per forum, its name in the theme's title colour.
     */
    public class ForumAdapter extends ArrayAdapter<Forum> {
        public ForumAdapter(List<Forum> forums) {
            super(appContext, 0, forums);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            boolean dark = appContext.themeManager.isDark();
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(getItem(position).name);
            title.setTextColor(appContext.getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
            return view;
        }
    }

    /**
     * ForumTopicFragment.openForum's rule, from any fragment nested in a ForumBrowseFragment: a
     * forum that is no category and no other forum's parent gets its topics (Browse mode) in
     * forum_topic_root_frame, and so does a forum opened from its own browse list (parentForumId
     * equal to forumId); a category or a forum with sub-forums gets its own ForumBrowseFragment in
     * forum_browse_root_frame.
     */
    public static void openForum(Fragment fragment, long moduleId, String forumId, String parentForumId) {
        try {
            ApplicationContext appContext = (ApplicationContext) fragment.getActivity().getApplicationContext();
            Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            if (forum == null) {
                return;
            }
            boolean isMainForum = false;
            for (Forum subForum : appContext.forumManager.getCatalog(moduleId).forums) {
                if (forumId.equals(subForum.parentId)) {
                    isMainForum = true;
                    break;
                }
            }
            Bundle bundle = new Bundle();
            if (!forum.isCategory && !isMainForum || forumId.equals(parentForumId)) {
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", TopicListMode.Browse);
                open(fragment, new ForumTopicFragment(), bundle, R.id.forum_topic_root_frame, "ForumTopicFragment");
            } else {
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);
                open(fragment, new ForumBrowseFragment(), bundle, R.id.forum_browse_root_frame, "ForumBrowseFragment");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public static void open(Fragment from, Fragment fragment, Bundle bundle, int frameId, String tag) {
        fragment.setArguments(bundle);
        FragmentTransaction transaction = from.getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(frameId, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
    }

    /**
     * The mode lists open in forum_browse_root_frame, under whatever lies in
     * forum_topic_root_frame (a forum's topics, the conversations): the mode items are offered
     * only while nothing lies over this list.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean covered = getParentFragment().getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) != null;
        for (int id : MODE_ITEMS) {
            menu.findItem(id).setVisible(!covered);
        }
    }

    /**
     * A mode item opens ForumTopicFragment in that mode for the signed-in user in place of this
     * list, in forum_browse_root_frame, where a forum with sub-forums it opens replaces it in turn.
     * Conversations opens ConversationBoxFragment over the list in forum_topic_root_frame.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle = new Bundle();
        bundle.putLong("ARG_MODULE_ID", moduleId);
        if (item.getItemId() == R.id.menu_conversations) {
            open(this, new ConversationBoxFragment(), bundle, R.id.forum_topic_root_frame, "ConversationBoxFragment");
            return true;
        }
        for (int i = 0; i < MODE_ITEMS.length; i++) {
            if (item.getItemId() == MODE_ITEMS[i]) {
                ForumCatalog catalog = appContext.forumManager.getCatalog(moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", MODES[i]);
                bundle.putString("ARG_USER_NAME", appContext.credentialManager.getUserName(catalog));
                bundle.putString("ARG_USER_ID", appContext.credentialManager.getUserId(catalog));
                open(this, new ForumTopicFragment(), bundle, R.id.forum_browse_root_frame, "ForumTopicFragment");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
