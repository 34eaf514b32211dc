/*
 * Drives the forum module inside MainActivity, and the forum search activity, against the stub
 * forum server. It covers browsing categories, forums and topics, paging with a failed page, the
 * mode menu, context actions, refreshes, posting topics and conversations, and search. findModule
 * picks the Forum module before each test. open signs in when asked, starts the activity and keeps
 * the fragment in ContentFrameFragment as browser. Later helpers find fragments nested in browser
 * by frame id. child waits until the expected fragment type sits in a frame, and topics also waits
 * until its load task has finished, so asserts read completed lists.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.common.BackgroundTask;
import app.core.data.model.ForumListItem;

import com.FAHAD780.anime.news.R;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testutil.AppTest;

/** The forum screens from MainActivity (and the search screen) against the stub forum server. */
public class ForumScreensTest extends AppTest {
    /**
     * The mode menu items, in the same order as the expected rows in
     * menuOpensEachModeForTheSignedInUser.
     */
    private static final int[] MODE_ITEMS = {R.id.menu_subscribed, R.id.menu_participated, R.id.menu_unread, R.id.menu_timeline, R.id.menu_started_by_me, R.id.menu_replied_by_me};
    /**
     * Id of the Forum module; if several modules are forums, the loop keeps the last one found.
     */
    private long moduleId;
    private Fragment browser;

    @Before
    public void findModule() {
        for (Module module : app.database.getModules()) {
            if ("Forum".equals(module.getType())) {
                moduleId = module.getModuleId();
            }
        }
    }

    private void open(boolean signedIn) {
        if (signedIn) {
            // The sign-in must succeed before the activity starts, so the screens open signed in.
            assertTrue(app.forumManager.signIn(moduleId, "alice", "alice-pass").success);
        }
        startActivity();
        activity.openModule("Forum", moduleId, null, false, false);
        idle();
        browser = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T child(Fragment parent, int frame, Class<T> type) {
        waitUntil(() -> type.isInstance(parent.getChildFragmentManager().findFragmentById(frame)));
        return (T) parent.getChildFragmentManager().findFragmentById(frame);
    }

    private static ForumBrowseListFragment list(Fragment browser) {
        ForumBrowseListFragment list = child(browser, R.id.forum_browse_root_frame, ForumBrowseListFragment.class);
        // The adapter is only set once the list has loaded, so names and taps wait for it.
        waitUntil(() -> list.forumAdapter != null);
        return list;
    }

    private static String names(ForumBrowseListFragment list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.forumAdapter.getCount(); i++) {
            names.add(list.forumAdapter.getItem(i).name);
        }
        return String.join(",", names);
    }

    private static void tap(AdapterView<?> list, int position) {
        // performItemClick goes straight to the item-click listener, with no view and id 0.
        list.performItemClick(null, position, 0);
        idle();
    }

    /** A finger's tap on a row: the list's own checks run, which performItemClick skips. */
    private static void touch(AdapterView<?> list, View row) {
        // The touch lands in the middle of the row in the list's coordinates, with UP 10 ms after
        // DOWN, so the list reads it as a tap.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idling a second runs the click work that the list posts after the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Holds the app's background thread, so the next page's task waits until the gate opens (10 s at most). */
    private static CountDownLatch holdBackgroundThread() {
        CountDownLatch gate = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    // await gives up after 10 s even if the gate never opens, so a failed test
                    // cannot hold the thread for good; an interruption is rethrown unchecked.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        }.execute();
        return gate;
    }

    /**
     * Scrolls to the loading row and taps it while the next page waits behind the gate (a tap on
     * it does nothing), then lets that page fail against an address the server doesn't serve.
     * Returns the forum's address, to put back.
     */
    private String tapTheLoadingRowAndFailTheNextPage(AdapterView<?> list, View loadingRow) {
        // The address is saved before it is changed, so the caller can restore it.
        String webUrl = app.forumManager.getCatalog(moduleId).webUrl;
        CountDownLatch gate = holdBackgroundThread();
        // Selecting the row before the loading row scrolls to the end, which requests the next
        // page while it waits behind the gate.
        list.setSelection(list.getCount() - 2);
        idle();
        touch(list, loadingRow);
        // The address must change before the gate opens, so the waiting page request goes to a
        // path the server does not serve and fails.
        app.forumManager.getCatalog(moduleId).webUrl = webUrl + "/gone";
        gate.countDown();
        return webUrl;
    }

    private static ForumTopicFragment topics(Fragment browser) {
        return topics(browser, R.id.forum_topic_root_frame);
    }

    /** A mode list is in forum_browse_root_frame, a forum's topics in forum_topic_root_frame. */
    private static ForumTopicFragment topics(Fragment browser, int frame) {
        ForumTopicFragment topics = child(browser, frame, ForumTopicFragment.class);
        // Waiting for FINISHED means the rows read next are those of a completed load.
        waitUntil(() -> topics.loadTask != null && topics.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return topics;
    }

    /** The rows: topic ids, forum rows as "f" + forum id. */
    private static String rows(ForumTopicFragment topics) {
        List<String> rows = new ArrayList<>();
        // A fragment whose adapter is not set yet gives an empty string.
        for (int i = 0; topics.forumAdapter != null && i < topics.forumAdapter.getCount(); i++) {
            ForumListItem item = topics.forumAdapter.getItem(i);
            rows.add(item.type == ForumListItem.ItemType.Forum ? "f" + item.forumId : item.topicId);
        }
        return String.join(",", rows);
    }

    /** Anime (category), then Episode talk (has a sub-forum), then its own row: its topics. */
    private ForumTopicFragment openEpisodeTalk() {
        tap(list(browser).listView, 0);
        Fragment anime = child(browser, R.id.forum_browse_root_frame, ForumBrowseFragment.class);
        tap(list(anime).listView, 0);
        Fragment episodes = child(anime, R.id.forum_browse_root_frame, ForumBrowseFragment.class);
        tap(list(episodes).listView, 0);
        return topics(episodes);
    }

    /**
     * Idling first lets the current fragment set up the toolbar menu; the item is then passed to
     * onMenuItemSelected as if picked from the options panel.
     */
    private void menu(int id) {
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    @Test
    public void browsesCategoriesForumsAndTopics() {
        open(false);
        assertEquals("Anime", names(list(browser)));
        tap(list(browser).listView, 0);
        Fragment anime = child(browser, R.id.forum_browse_root_frame, ForumBrowseFragment.class);
        assertEquals("Episode talk,News and rumours", names(list(anime)));
        // Position 1, "News and rumours", opens its topics in the anime fragment's topic frame.
        tap(list(anime).listView, 1);
        assertEquals("301,302,303", rows(topics(anime)));

        // Back closes the topic list, so the anime fragment's forum list is shown again.
        activity.onBackPressed();
        idle();
        tap(list(anime).listView, 0);
        Fragment episodes = child(anime, R.id.forum_browse_root_frame, ForumBrowseFragment.class);
        assertEquals("Episode talk,Spoilers", names(list(episodes)));
        tap(list(episodes).listView, 1);
        assertEquals("401,402", rows(topics(episodes)));

        // Three backs close the spoilers topics, the episodes list and the anime list. browser's
        // back stack is then empty, and the activity must not be finishing.
        for (int i = 0; i < 3; i++) {
            activity.onBackPressed();
            idle();
        }
        assertEquals("Anime", names(list(browser)));
        assertEquals(0, browser.getChildFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstPageHasAnnouncementsAndPinnedTopicsAndScrollingLoadsTheNext() {
        open(false);
        ForumTopicFragment topics = openEpisodeTalk();
        // Announcements 103 and 104 come first, then pinned 101 and 102, then ordinary topics, 24
        // rows on the first page.
        assertTrue(rows(topics).startsWith("103,104,101,102,201,202,"));
        assertEquals(24, topics.forumAdapter.getCount());
        assertTrue(topics.forumAdapter.getItem(0).isAnnouncement && topics.forumAdapter.getItem(2).isSticky);
        assertEquals(View.VISIBLE, topics.fab.getVisibility());

        // the last topic row: the loading row takes no selection
        topics.listView.setSelection(topics.listView.getCount() - 2);
        // The second page adds 4 topics, 28 in all, and hasMore turns false.
        waitUntil(() -> topics.forumAdapter.getCount() == 28);
        assertFalse(topics.hasMore);
    }

    @Test
    public void aFailedPageKeepsTheRowsAndScrollingAndARefreshPagesAgain() {
        open(false);
        ForumTopicFragment topics = openEpisodeTalk();
        String webUrl = tapTheLoadingRowAndFailTheNextPage(topics.listView, topics.footerView);
        // After the failed page the list stays visible and keeps its 24 rows.
        waitUntil(() -> !topics.loading);
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
        assertEquals(24, topics.forumAdapter.getCount());

        // With the address restored, paging works again, and after a menu refresh reloads the
        // first page, paging must work once more.
        app.forumManager.getCatalog(moduleId).webUrl = webUrl;
        topics.listView.setSelection(topics.listView.getCount() - 2);
        waitUntil(() -> topics.forumAdapter.getCount() == 28);
        menu(R.id.menu_refresh);
        waitUntil(() -> topics.forumAdapter.getCount() >= 24);
        topics.listView.setSelection(topics.listView.getCount() - 2);
        waitUntil(() -> topics.forumAdapter.getCount() == 28);
    }

    @Test
    public void menuOpensEachModeForTheSignedInUser() {
        open(true);
        String[] expected = {"f2,f3,201,301,203", "301,203,401,205,206,209,211,212,215,217,218,303,221,223,224,103,102,101",
                "201,301,202,401,303,402", "201,301,202,203,401,204,205,206,207,208,209,210,211,212,213,302,214,215,216,217",
                "203,206,209,212,215,218,303,221,224,103,102,101", "301,401,205,211,217,223"};
        for (int i = 0; i < MODE_ITEMS.length; i++) {
            menu(MODE_ITEMS[i]);
            ForumTopicFragment topics = topics(browser, R.id.forum_browse_root_frame);
            assertEquals(expected[i], rows(topics));
            // Each mode list opens in browser's browse frame and hides the new-topic button.
            assertTrue(topics.getParentFragment() == browser && topics.fab.getVisibility() != View.VISIBLE);
            activity.onBackPressed();
            idle();
        }
    }

    @Test
    public void aSubscribedForumOpensOverTheSubscribedListAndBackReturnsToIt() {
        open(true);
        menu(R.id.menu_subscribed);
        // Row 1 of the subscribed list is forum f2, Episode talk, which has a sub-forum, so it
        // opens a browse list rather than topics.
        tap(topics(browser, R.id.forum_browse_root_frame).listView, 1);
        Fragment episodes = child(browser, R.id.forum_browse_root_frame, ForumBrowseFragment.class);
        assertEquals("Episode talk,Spoilers", names(list(episodes)));
        // No topic list is opened beside the browse list.
        assertNull(browser.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame));

        activity.onBackPressed();
        idle();
        ForumTopicFragment subscribed = topics(browser, R.id.forum_browse_root_frame);
        assertTrue(subscribed.isVisible());
        // Row 2 is forum f3, News and rumours, so its topics 301 to 303 open.
        tap(subscribed.listView, 2);
        assertEquals("301,302,303", rows(topics(browser)));
    }

    private boolean modesOffered() {
        idle();
        boolean offered = false;
        for (int id : MODE_ITEMS) {
            // The result is true if any one mode item is visible.
            offered |= ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
        }
        return offered;
    }

    @Test
    public void modeItemsAreOfferedOnlyOverTheBrowseList() {
        open(true);
        tap(list(browser).listView, 0);
        Fragment anime = child(browser, R.id.forum_browse_root_frame, ForumBrowseFragment.class);
        tap(list(anime).listView, 1);
        topics(anime);
        assertFalse(modesOffered());
        menu(R.id.menu_conversations);
        child(anime, R.id.forum_topic_root_frame, ConversationBoxFragment.class);
        assertFalse(modesOffered());
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        assertTrue(modesOffered());
    }

    @Test
    public void contextMenuActsOnTheLongPressedRow() {
        open(true);
        ForumTopicFragment topics = openEpisodeTalk();
        // list position 2 is the header and one row down: topic 104 (rows 103 and 101 around it)
        assertTrue(topics.onContextItemSelected(contextItem(topics, R.id.menu_toggle_subscribe, 2)));
        // The subscription goes to the server, so the wait polls its subscribed topics for 104.
        waitUntil(() -> app.forumManager.getSubscribedTopics(moduleId, 0, 20).stream().anyMatch(t -> t.topicId.equals("104")));
        // Adapter item 1 is list position 2 less the header, so only topic 104 turns subscribed,
        // not its neighbors.
        assertTrue(topics.forumAdapter.getItem(1).isSubscribed);
        assertFalse(topics.forumAdapter.getItem(0).isSubscribed || topics.forumAdapter.getItem(2).isSubscribed);

        topics.onContextItemSelected(contextItem(topics, R.id.menu_share, 2));
        // The share goes through a chooser, whose EXTRA_INTENT holds the share intent carrying
        // subject and text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Server maintenance on Sunday", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/forum/topic/104"));
    }

    private static MenuItem contextItem(ForumTopicFragment topics, int id, int position) {
        // The menu info wraps the child view at that position with id 0, and getMenuInfo returns
        // it as a long press would.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(topics.listView.getChildAt(position), position, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void refreshByMenuAndBySwipeShowsNewTopics() {
        open(true);
        ForumTopicFragment topics = openEpisodeTalk();
        // The topic is posted to forum "2", Episode talk, whose id the new-topic request carries
        // at 856.
        assertTrue(app.forumManager.newTopic(moduleId, "2", "Menu refresh", "").success);
        menu(R.id.menu_refresh);
        // The new topic lands at index 4, after announcements 103 and 104 and pinned 101 and 102.
        // topics waits again for the finished reload before the title is read.
        assertEquals("Menu refresh", topics(topics.getParentFragment()).forumAdapter.getItem(4).title);
        assertTrue(app.forumManager.newTopic(moduleId, "2", "Swipe refresh", "").success);
        topics.onRefresh();
        assertEquals("Swipe refresh", topics(topics.getParentFragment()).forumAdapter.getItem(4).title);
    }

    @Test
    public void newTopicIsPostedAndTheListReloads() {
        open(true);
        ForumTopicFragment topics = openEpisodeTalk();
        topics.fab.performClick();
        // The button starts the compose screen for a result, with the forum id as ARG_FORUM_ID.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2", request.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity compose = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup().get();
        assertEquals(app.getString(R.string.new_topic), compose.getSupportActionBar().getTitle().toString());
        compose.findViewById(R.id.compose_send).performClick();
        // Sending with no title shows a toast and keeps the compose screen open.
        waitUntil(() -> "A title is needed.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(compose.isFinishing());

        compose.titleView.setText("Episode 25 discussion");
        compose.bodyView.setText("The finale.");
        compose.findViewById(R.id.compose_send).performClick();
        waitUntil(compose::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());
        // Handing RESULT_FIRST_USER back to the main activity makes the topic list reload with the
        // new topic.
        shadowOf(activity).receiveResult(request, Activity.RESULT_FIRST_USER, null);
        assertEquals("Episode 25 discussion", topics(topics.getParentFragment()).forumAdapter.getItem(4).title);
    }

    @Test
    public void signedOutNewConversationAndNewTopicGoToSignIn() {
        open(false);
        menu(R.id.menu_conversations);
        child(browser, R.id.forum_topic_root_frame, ConversationBoxFragment.class);
        menu(R.id.menu_new_conversation);
        // The sign-in screen is started through the application context, so it is read from the
        // app's shadow.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        assertEquals(app.getString(R.string.forum_sign_in), screen.getSupportActionBar().getTitle().toString());
        // Back closes the conversation box before the topic list is opened.
        activity.onBackPressed();
        idle();
        openEpisodeTalk().fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void conversationsListAndNewConversation() {
        open(true);
        menu(R.id.menu_conversations);
        ConversationBoxFragment box = child(browser, R.id.forum_topic_root_frame, ConversationBoxFragment.class);
        waitUntil(() -> box.conversationAdapter != null);
        assertEquals(2, box.conversationAdapter.getCount());
        menu(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The new conversation is started with request code 8.
        assertEquals(8, request.requestCode);
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        assertEquals(app.getString(R.string.new_conversation), compose.getSupportActionBar().getTitle().toString());
        compose.recipientView.setText("bob");
        compose.titleView.setText("Season two");
        compose.bodyView.setText("Watching it?");
        compose.findViewById(R.id.compose_send).performClick();
        waitUntil(compose::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_FIRST_USER, null);
        waitUntil(() -> box.conversationAdapter.getCount() == 3);
        // The new conversation is listed first, giving 3 rows.
        assertEquals("Season two", box.conversationAdapter.getItem(0).title);
    }

    @Test
    public void conversationsKeepTheirRowsWhenAPageFailsAndPageAgainAfterARefresh() {
        open(true);
        // 19 new conversations plus the 2 already on the server make 21, so the first page of 20
        // leaves one for the next page.
        for (int i = 0; i < 19; i++) {
            assertTrue(app.forumManager.newConversation(moduleId, "bob", "Episode " + i, "Seen it?").success);
        }
        menu(R.id.menu_conversations);
        ConversationBoxFragment box = child(browser, R.id.forum_topic_root_frame, ConversationBoxFragment.class);
        waitUntil(() -> box.conversationAdapter != null);
        String webUrl = tapTheLoadingRowAndFailTheNextPage(box.listView, box.footerView);
        // The failed page is reported by a toast, while the 20 rows and the list stay in place.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        assertEquals(20, box.conversationAdapter.getCount());

        app.forumManager.getCatalog(moduleId).webUrl = webUrl;
        box.listView.setSelection(box.listView.getCount() - 2);
        waitUntil(() -> box.conversationAdapter.getCount() == 21);
        menu(R.id.menu_refresh);
        waitUntil(() -> box.conversationAdapter.getCount() >= 20);
        box.listView.setSelection(box.listView.getCount() - 2);
        waitUntil(() -> box.conversationAdapter.getCount() == 21);
    }

    @Test
    public void searchFromTheTopicListOpensTheFoundTopics() {
        open(false);
        ForumTopicFragment episodes = openEpisodeTalk();
        episodes.searchMenuItem.expandActionView();
        episodes.searchView.setQuery("spoiler", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The search activity is built from the started intent, since starting an activity does
        // not create it in the test.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        Fragment host = search.getSupportFragmentManager().findFragmentById(R.id.forum_search_frame);
        ForumTopicFragment topics = child(host, R.id.forum_search_host_frame, ForumTopicFragment.class);
        waitUntil(() -> topics.loadTask != null && topics.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // The search for "spoiler" finds topics 401 and 101.
        assertEquals("401,101", rows(topics));
        // Position 2 is topic 101, and tapping it opens its web address.
        tap(topics.listView, 2);
        assertEquals(app.forumManager.getCatalog(moduleId).webUrl + "/topic/101", shadowOf(search).getNextStartedActivity().getDataString());
    }
}
