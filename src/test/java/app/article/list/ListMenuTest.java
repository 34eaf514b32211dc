/*
 * Checks the article list's options menu and search: a search, rerunning a saved suggestion,
 * hiding and showing read items, sorting, mark-all-read with and without confirmation, and the
 * feed-group and All lists. content() looks up the fragment in ContentFrameFragment again and
 * reassigns the shared list field. Inherited helpers that read list then follow the fragment now
 * shown.
 */
package app.article.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

public class ListMenuTest extends ArticleTest {
    /**
     * The app's search-suggestion provider path, queried by suggestions() with an empty term; the
     * search test expects one row after a single search.
     */
    private static final Uri SUGGESTIONS = Uri.parse("content://com.FAHAD780.anime.news.suggestion.provider/search_suggest_query");

    private Cursor suggestions() {
        return app.getContentResolver().query(SUGGESTIONS, null, null, new String[]{""}, null);
    }

    private ArticleListFragment content() {
        list = (ArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        loaded();
        return list;
    }

    @Test
    public void searchOpensTheSearchListAndAChosenSuggestionRunsAgain() {
        startSynced();
        ArticleListFragment module = open("Feed", 1);
        // A blank query must not open a search, so the same module fragment is still shown.
        list.searchView.setQuery(" ", true);
        idle();
        assertSame(module, content());
        list.searchView.setQuery("studio", true);
        idle();
        // A real query replaces the content with a fragment whose DisplayType argument is
        // "Search".
        assertEquals("Search", content().getArguments().getString("DisplayType"));
        assertEquals(Collections.singletonList("Studio opens a second branch"), titles());
        // Saving the suggestion is asynchronous, so the count is polled, and each poll closes its
        // cursor through try-with-resources.
        waitUntil(() -> {
            try (Cursor saved = suggestions()) {
                return saved.getCount() == 1;
            }
        });

        ArticleListFragment search = list;
        // The suggestions adapter is built by hand over the provider's cursor, mapping
        // suggest_text_1 to a text view, so onSuggestionClick(0) has a row to read.
        list.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, suggestions(),
                new String[]{"suggest_text_1"}, new int[]{android.R.id.text1}, 0));
        list.onSuggestionClick(0);
        idle();
        // Clicking the suggestion opens a new search fragment with the saved term "studio".
        assertTrue(search != content());
        assertEquals("studio", list.searchTerm);
    }

    @Test
    public void hideReadThenShowRead() {
        startSynced();
        open("Feed", 1);
        FeedItem read = shown().get(0);
        app.database.setRead(read, true);
        menu(R.id.menu_hide_read);
        done();
        // The item marked read at 333 is hidden, so 7 rows become 6.
        assertEquals(6, shown().size());
        assertTrue(!titles().contains(read.getTitle()));
        menu(R.id.menu_show_read);
        done();
        assertEquals(7, shown().size());
    }

    @Test
    public void sortOldestFirst() {
        startSynced();
        open("Feed", 1);
        List<String> newestFirst = titles();
        menu(R.id.menu_sortby);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        done();
        // Choosing the second sort option must give the newest-first titles in reverse.
        Collections.reverse(newestFirst);
        assertEquals(newestFirst, titles());
    }

    @Test
    public void markAllReadAsksFirstWhenTheSettingSaysSo() {
        startSynced();
        open("Feed", 1);
        menu(R.id.menu_mark_all_read);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        done();
        for (FeedItem item : shown()) assertTrue(item.getIsRead());

        // commit writes the setting synchronously, so the next mark-all-read skips the dialog. The
        // assert at 369 proves this by finding the first dialog still the latest.
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        open("Feed", 3);
        menu(R.id.menu_mark_all_read);
        done();
        assertSame(confirm, ShadowDialog.getLatestDialog());
        for (FeedItem item : shown()) assertTrue(item.getIsRead());
    }

    @Test
    public void markAllReadInTheAllListMarksEveryRowItShows() {
        startSynced();
        open("All", 8);
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        done();
        // At least a first page of 50 rows is shown, and every row the list shows must be marked
        // read.
        assertTrue(shown().size() >= 50);
        for (FeedItem item : shown()) assertTrue(item.getIsRead());
    }

    @Test
    public void theFeedGroupListsItsFeedsItems() {
        startSynced();
        open("FeedGroup", 4);
        assertEquals(7, shown().size());
        // The feed group, module 4, lists 7 items, each from feed 1 or feed 4.
        for (FeedItem item : shown()) assertTrue(item.getFeed().getFeedId() == 1 || item.getFeed().getFeedId() == 4);
    }
}
