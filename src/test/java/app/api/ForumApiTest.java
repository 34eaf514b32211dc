/*
 * Tests ForumApi against the server that AppTest runs. It covers a stored sign-in that a new
 * ForumApi picks up, a stored sign-in that gets forgotten, the failure message when the server is
 * stopped, and the sign-in screen's round trip. Each test works on the module whose type is
 * "Forum".
 */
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
import app.core.data.model.ForumCatalog;

import com.FAHAD780.anime.news.R;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testutil.AppTest;

public class ForumApiTest extends AppTest {
    private ForumApi api;
    private long moduleId;

    @Before
    public void setUp() {
        api = app.forumManager;
        // If several modules are forums, the last one wins; with none, moduleId stays 0.
        for (Module module : app.database.getModules()) {
            if ("Forum".equals(module.getType())) {
                moduleId = module.getModuleId();
            }
        }
    }

    @Test
    public void storedSessionIsKeptOrForgotten() {
        api.signIn(moduleId, "alice", "alice-pass");
        // A new ForumApi on the same app sees the stored sign-in through its catalog but has no
        // session until signIn is called with the catalog's user name and id.
        ForumApi restarted = new ForumApi(app);
        ForumCatalog catalog = restarted.getCatalog(moduleId);
        assertTrue(catalog.isSignedIn() && !restarted.hasSession());
        restarted.signIn(catalog.userName, catalog.userId);
        assertTrue(restarted.hasSession() && catalog.isSignedIn());

        // With these stored values ("1" as the user id, "expired" as the last argument), signing
        // in still gives a session, but afterwards the catalog is not signed in and the stored
        // user id is null.
        app.credentialManager.save(catalog, "alice", "1", "expired");
        ForumApi later = new ForumApi(app);
        later.getCatalog(moduleId);
        later.signIn("alice", "1");
        assertTrue(later.hasSession());
        assertFalse(later.getCatalog(moduleId).isSignedIn());
        assertNull(app.credentialManager.getUserId(catalog));
    }

    @Test
    public void unreachableServerGivesFailedResults() {
        // Once the server is stopped, signIn and getConversations return results carrying the
        // forum_unreachable text and getTopicsStartedBy reports failure, while getTopics throws a
        // RuntimeException with that same text.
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
        // The click does not show the error at once, so the test polls until the error text is
        // visible before reading the server's message.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong user name or password.", error.getText().toString());
        signIn.passwordView.setText("alice-pass");
        signIn.signInButton.performClick();
        // The correct password ends the screen, and the catalog then counts as signed in.
        waitUntil(signIn::isFinishing);
        assertTrue(api.getCatalog(moduleId).isSignedIn());
    }
}
