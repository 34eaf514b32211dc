package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.api.ShareTextBuilder;
import app.core.data.model.Forum;
import app.core.data.model.ForumCatalog;
import app.core.data.model.Topic;
import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;

import com.FAHAD780.anime.news.R;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import testutil.AppTest;

public class ForumApiTest extends AppTest {
    private ForumApi api;
    private long moduleId;

    @Before
    public void setUp() {
        api = app.forumManager;
        for (Module module : app.database.getModules()) {
            if ("Forum".equals(module.getType())) {
                moduleId = module.getModuleId();
            }
        }
    }

    private static String ids(List<Topic> topics) {
        return topics.stream().map(t -> t.topicId).collect(Collectors.joining(","));
    }

    @Test
    public void browsesForumsAndTopicPagesByMode() {
        ForumCatalog catalog = api.getCatalog(moduleId);
        api.loadConfig(moduleId);
        api.loadForums(moduleId);
        assertTrue(catalog.isSearchEnabled() && catalog.isUnreadTrackingEnabled());
        assertEquals("1:-1,2:1,4:2,3:1", catalog.forums.stream().map(f -> f.id + ":" + f.parentId).collect(Collectors.joining(",")));
        assertTrue(api.getForum(moduleId, "1").isCategory);
        assertEquals(1, catalog.forumData.size());

        List<Topic> first = api.getTopics(moduleId, "2", 0, 20, "");
        assertEquals(20, first.size());
        assertEquals("201", first.get(0).topicId);
        assertEquals("Episode 1 discussion", first.get(0).title);
        assertEquals(1, first.get(0).replyCount);
        assertEquals(4, api.getTopics(moduleId, "2", 1, 20, "").size());
        assertEquals(0, api.getTopics(moduleId, "2", 2, 20, "").size());
        assertEquals(2, api.getTopics(moduleId, "2", 0, 20, "").stream().filter(t -> t.isClosed).count()
                + api.getTopics(moduleId, "2", 1, 20, "").stream().filter(t -> t.isClosed).count());
        assertTrue(first.stream().noneMatch(t -> t.isSticky || t.isAnnouncement));
        assertEquals("102,101", ids(api.getTopics(moduleId, "2", 0, 20, "TOP")));
        assertEquals("104,103", ids(api.getTopics(moduleId, "2", 0, 20, "ANN")));
        first.add(0, new Topic());
        assertEquals("401,402", ids(api.getTopics(moduleId, "4", 0, 20, "")));
        assertEquals(13, api.getTimelineTopics(moduleId, 1, 20).size());
        assertEquals(catalog.webUrl + "/topic/201", ShareTextBuilder.build(catalog, "201", "t", "2", false));
        assertFalse(catalog.isSignedIn());
        assertFalse(api.subscribeTopic(moduleId, "201").success);
        assertFalse(api.getConversations(moduleId, 0, 20).success);
    }

    @Test
    public void signsInWithThePasswordOnlyAndGivesTheUsersLists() {
        ShareTextBuilder.ActionResult wrong = api.signIn(moduleId, "alice", "nope");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password.", wrong.message);
        assertTrue(api.signIn(moduleId, "alice", "alice-pass").success);
        ForumCatalog catalog = api.getCatalog(moduleId);
        assertTrue(catalog.isSignedIn());
        assertEquals("alice", app.credentialManager.getUserName(catalog));
        assertEquals("1", app.credentialManager.getUserId(catalog));

        assertEquals("201,301,203", ids(api.getSubscribedTopics(moduleId, 0, 20)));
        api.loadSubscribedForums(moduleId);
        List<Forum> forums = api.getSubscribedForums(moduleId);
        assertEquals("3", forums.get(1).id);
        assertTrue(forums.get(1).hasNewPosts);
        api.resetSubscribedTopics(moduleId);
        assertNull(api.getSubscribedForums(moduleId));
        assertEquals("201,301,202,401,303,402", ids(api.getUnreadTopics(moduleId, 0, 20)));
        assertTrue(api.getTopics(moduleId, "2", 0, 20, "").get(0).isNew);
        assertFalse(api.getTopics(moduleId, "2", 0, 20, "").get(2).isNew);
        List<Topic> found = api.searchTopics(moduleId, 0, 5, "EPISODE 1");
        assertEquals("201,210,211,212,213", ids(found));
        assertEquals("219", ids(api.searchTopics(moduleId, 2, 5, "episode 1")));
        assertEquals(3, api.getParticipatedTopics(moduleId, 1, 15, "alice", "1").size());
        ShareTextBuilder.ListResult started = api.getTopicsStartedBy(moduleId, "alice", "1");
        assertTrue(started.success);
        assertEquals(12, started.data.size());
        assertEquals(6, api.getTopicsRepliedBy(moduleId, "alice", "1").data.size());

        assertTrue(api.signOut(moduleId).success);
        assertFalse(catalog.isSignedIn());
        assertNull(app.credentialManager.getUserName(catalog));
        try {
            api.getUnreadTopics(moduleId, 0, 20);
            fail();
        } catch (IllegalStateException ex) {
            assertEquals("Please sign in first.", ex.getMessage());
        }
    }

    @Test
    public void subscribesAndUnsubscribes() {
        api.signIn(moduleId, "bob", "bob-pass");
        assertTrue(api.subscribeTopic(moduleId, "205").success);
        assertEquals("205,302", ids(api.getSubscribedTopics(moduleId, 0, 20)));
        assertTrue(api.getTopics(moduleId, "2", 0, 20, "").get(4).isSubscribed);
        assertTrue(api.unsubscribeTopic(moduleId, "205").success);
        assertEquals("302", ids(api.getSubscribedTopics(moduleId, 0, 20)));
        assertFalse(api.subscribeTopic(moduleId, "999").success);
    }

    @Test
    public void storedSessionIsKeptOrForgotten() {
        api.signIn(moduleId, "alice", "alice-pass");
        ForumApi restarted = new ForumApi(app);
        ForumCatalog catalog = restarted.getCatalog(moduleId);
        assertTrue(catalog.isSignedIn() && !restarted.hasSession());
        restarted.signIn(catalog.userName, catalog.userId);
        assertTrue(restarted.hasSession() && catalog.isSignedIn());

        app.credentialManager.save(catalog, "alice", "1", "expired");
        ForumApi later = new ForumApi(app);
        later.getCatalog(moduleId);
        later.signIn("alice", "1");
        assertTrue(later.hasSession());
        assertFalse(later.getCatalog(moduleId).isSignedIn());
        assertNull(app.credentialManager.getUserId(catalog));
    }

    @Test
    public void postsTopicsAndConversations() {
        api.signIn(moduleId, "alice", "alice-pass");
        ForumApi.PagedResult<ConversationPage> page = api.getConversations(moduleId, 0, 20);
        assertTrue(page.success);
        ForumConversation first = page.data.conversations.get(0);
        assertEquals("Meet-up at the convention", first.title);
        assertEquals("bob", first.name);
        assertEquals("Bob B.", new String((byte[]) ((HashMap<String, Object>) first.extras.get("bob")).get("username")));
        assertEquals("chiaki", api.getConversations(moduleId, 1, 1).data.conversations.get(0).name);

        assertTrue(api.newConversation(moduleId, "chiaki", "Hello", "Hi there").success);
        assertEquals("Hello", api.getConversations(moduleId, 0, 20).data.conversations.get(0).title);
        assertEquals("There is no user named zed.", api.newConversation(moduleId, "zed", "Hello", "").message);

        assertTrue(api.newTopic(moduleId, "3", "Fresh news", "Body").success);
        Topic posted = api.getTopics(moduleId, "3", 0, 20, "").get(0);
        assertEquals("Fresh news", posted.title);
        assertEquals("alice", posted.authorLogin);
        assertEquals("A title is needed.", api.newTopic(moduleId, "3", " ", "Body").message);
        assertFalse(api.newTopic(moduleId, "1", "In a category", "Body").success);
    }

    @Test
    public void unreachableServerGivesFailedResults() {
        server.stop(0);
        String message = app.getString(R.string.forum_unreachable);
        ShareTextBuilder.ActionResult signIn = api.signIn(moduleId, "alice", "alice-pass");
        assertFalse(signIn.success);
        assertEquals(message, signIn.message);
        assertEquals(message, api.getConversations(moduleId, 0, 20).message);
        assertFalse(api.getTopicsStartedBy(moduleId, "alice", "1").success);
        try {
            api.getTopics(moduleId, "2", 0, 20, "");
            fail();
        } catch (RuntimeException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void signInScreenShowsTheServersMessageThenFinishes() {
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", moduleId);
        ActivityController<ForumSignInActivity> screen = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup();
        ForumSignInActivity signIn = screen.get();
        TextView error = signIn.findViewById(R.id.error_text);
        signIn.userNameView.setText("alice");
        signIn.passwordView.setText("wrong");
        signIn.signInButton.performClick();
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong user name or password.", error.getText().toString());
        signIn.passwordView.setText("alice-pass");
        signIn.signInButton.performClick();
        waitUntil(signIn::isFinishing);
        assertTrue(api.getCatalog(moduleId).isSignedIn());
    }
}
