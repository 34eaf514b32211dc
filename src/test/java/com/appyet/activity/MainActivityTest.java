package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import app.article.core.Constants.DisplayType;
import app.article.list.ArticleListFragment;
import app.article.util.ModuleTitles;
import app.forum.topic.ForumBrowseFragment;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import testutil.AppTest;

public class MainActivityTest extends AppTest {
    /**
     * Returns null when no fragment carries that tag, so the casts and getArguments() calls that
     * follow would throw rather than fail cleanly.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /**
     * Assumes tab i shows activity.modules.get(i), so the index of the first module of the given
     * type is also its tab index; with two modules of one type only the first can be reached.
     */
    private Module tap(String type) {
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < activity.modules.size(); i++) {
            if (activity.modules.get(i).getType().equals(type)) {
                // Clicking the tab's view runs the activity's own tab handling; the idle() after
                // it lets the fragment transaction commit before the module is returned.
                tabs.getTabAt(i).view.performClick();
                idle();
                return activity.modules.get(i);
            }
        }
        // Reached only when no module has the requested type, so a missing tab fails the test
        // instead of returning null.
        throw new AssertionError("no " + type + " tab");
    }

    @Test
    public void startShowsTheModuleTabsAndTheFirstModule() {
        startActivity();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        List<String> names = new ArrayList<>();
        // The expected tab titles come from the database's modules in stored order, passed through
        // ModuleTitles, so tab i must show the title of module i.
        for (Module module : app.database.getModules()) {
            names.add(ModuleTitles.getTitle(app, module.getName()));
        }
        assertEquals(names.size(), tabs.getTabCount());
        for (int i = 0; i < names.size(); i++) {
            assertEquals(names.get(i), tabs.getTabAt(i).getText().toString());
        }
        Fragment list = content();
        assertTrue(list instanceof ArticleListFragment);
        assertEquals("Module", list.getArguments().getString("DisplayType"));
        // The launch list must belong to the first stored module; the cast makes both sides long
        // so the long overload of assertEquals is chosen.
        assertEquals((long) app.database.getModules().get(0).getModuleId(), list.getArguments().getLong("ModuleId"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
    }

    @Test
    public void theBarsIconsTitleAndSelectedTabReadClearly() {
        startActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar background must be a plain ColorDrawable or this cast throws;
        // calculateContrast gives a ratio from 1 (same colour) to 21 (black on white).
        int bar = ((ColorDrawable) toolbar.getBackground()).getColor();
        // any bar colour but white tints the icons grey600
        assertTrue(bar != Color.WHITE && ColorUtils.calculateContrast(app.getColor(R.color.grey600), bar) >= 3);
        // Counts toolbar children that are TextViews showing the toolbar title; exactly one must
        // exist, and it must reach 4.5:1 against the bar, the WCAG level for normal text.
        int titles = 0;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView && toolbar.getTitle().equals(((TextView) toolbar.getChildAt(i)).getText())) {
                assertTrue(ColorUtils.calculateContrast(((TextView) toolbar.getChildAt(i)).getCurrentTextColor(), bar) >= 4.5);
                titles++;
            }
        }
        assertEquals(1, titles);
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Takes the tab text colour for the selected state only, falling back to 0 if the colour
        // list defines none, and checks it against the same bar colour.
        assertTrue(ColorUtils.calculateContrast(tabs.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0), bar) >= 4.5);
    }

    @Test
    public void theAllItemsTabListsTheItemsOfEveryFeed() {
        startActivity();
        // Waits for the startup sync to end so every feed's items are stored before the All list
        // loads.
        waitUntil(() -> app.getRunningSyncCount() == 0);
        tap("All");
        ArticleListFragment list = (ArticleListFragment) content();
        // The list counts as loaded once its adapter exists and no load task is pending.
        waitUntil(() -> list.adapter != null && list.loadTask == null);
        assertEquals(DisplayType.All, list.displayType);
        // Scrolling to the last row makes the list page in more items until it sets noMoreItems,
        // so the feed count below covers every stored item, not just the first page.
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        waitUntil(() -> list.noMoreItems);
        Set<Long> feeds = new HashSet<>();
        for (FeedItem item : list.adapter.getItems()) {
            // Null rows are skipped; only real items add their feed id, and the ids of five
            // distinct feeds must appear.
            if (item != null) feeds.add(item.getFeed().getFeedId());
        }
        assertEquals(5, feeds.size());

        // A query submitted from the list replaces the content with a Search list; pressing back
        // must return to the All list, whose title is "All items".
        list.onQueryTextSubmit("studio");
        idle();
        assertEquals("Search", content().getArguments().getString("DisplayType"));
        activity.onBackPressed();
        idle();
        assertEquals("All items", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aFeedLinkOpensItsPreviewOverTheModuleAndBackLeavesIt() {
        // A VIEW intent for a feed URL on the local server with the Atom type; the next line
        // checks that the manifest routes such links to MainActivity.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(app.settings.getServerUrl() + "/feeds/anime.atom"), "application/atom+xml");
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setup() runs the create, start and resume steps with the VIEW intent as the launch
        // intent, in place of startActivity().
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        activity = controller.get();
        ArticleListFragment preview = (ArticleListFragment) content();
        waitUntil(() -> preview.adapter != null && preview.loadTask == null);
        assertEquals(DisplayType.Preview, preview.displayType);
        assertEquals("Director interview", preview.adapter.getItem(1).getTitle());
        assertEquals("127.0.0.1", activity.getSupportActionBar().getTitle().toString());
        activity.onBackPressed();
        idle();
        assertEquals("Module", content().getArguments().getString("DisplayType"));
        assertEquals("Anime News", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tappingATabShowsThatModule() {
        startActivity();
        // A Media module opens a list with DisplayType "Media", its own module id and HideTabStrip
        // false, so the tab strip stays shown.
        Module podcast = tap("Media");
        assertEquals("Media", content().getArguments().getString("DisplayType"));
        assertEquals((long) podcast.getModuleId(), content().getArguments().getLong("ModuleId"));
        assertFalse(content().getArguments().getBoolean("HideTabStrip"));
        tap("FeedQuery");
        assertEquals("FeedQuery", content().getArguments().getString("DisplayType"));
        // Unlike the other types, a Forum tab opens a ForumBrowseFragment, and the action bar
        // takes the module's title.
        Module forum = tap("Forum");
        assertTrue(content() instanceof ForumBrowseFragment);
        assertEquals((long) forum.getModuleId(), content().getArguments().getLong("ModuleId"));
        assertEquals(ModuleTitles.getTitle(app, forum.getName()), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchIntentOpensTheSearchListAndBackBringsTheTabs() {
        startActivity();
        // newIntent delivers the search as a new intent to the running activity; the search list
        // hides the tab frame (GONE) and back restores the module list with the frame VISIBLE.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "anime"));
        idle();
        assertEquals("Search", content().getArguments().getString("DisplayType"));
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        activity.onBackPressed();
        idle();
        assertEquals("Module", content().getArguments().getString("DisplayType"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
    }

    @Test
    public void openingAnArticleTopicOrConversationViewsItsWebAddress() {
        startActivity();
        FeedItem item = new FeedItem();
        item.setLink("/articles/1");
        activity.openArticles(Collections.singletonList(item), null, null, null, 0, true, 0, 1L);
        // Reads the intent the article call started; the forum calls below start further VIEW
        // intents whose addresses are checked in turn.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.settings.getServerUrl() + "/articles/1", view.getDataString());
        for (Module module : activity.modules) {
            if (module.getType().equals("Forum")) {
                activity.onConversationSelected(module.getModuleId(), "7");
                // The topic address is built from the third argument alone: "5" gives
                // /forum/topic/5, and "2" does not appear in it.
                activity.onTopicOpened(module.getModuleId(), "2", "5");
            }
        }
        // The topic address is expected first and the conversation address second; with more than
        // one Forum module, more intents would be queued.
        assertEquals(app.settings.getServerUrl() + "/forum/topic/5", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(app.settings.getServerUrl() + "/forum/conversation/7", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
