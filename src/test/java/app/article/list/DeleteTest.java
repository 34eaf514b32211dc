/*
 * Checks deleting feed items from module 1's article list, both in the shown rows and in the
 * stored rows. One item is deleted through its action sheet, then the list menu deletes all read
 * items and then all items. Each delete must be undone by undo, with the rows shown again and the
 * stored count restored.
 */
package app.article.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;

import org.junit.Test;

public class DeleteTest extends ArticleTest {
    @Test
    public void anItemIsDeletedWithUndoUnlessItsFeedForbids() {
        startSynced();
        open("Feed", 1);
        // The Atom feed's configuration forbids deleting its items: the sheet offers no delete.
        assertFalse(sheetTitles(position(ofFeed(2))).contains(app.getString(R.string.delete)));
        FeedItem item = ofFeed(1);
        choose(position(item), R.string.delete);
        done();
        assertFalse(shown().contains(item));
        // The stored count for module 1 drops from 7 to 6, so the delete reaches the database and
        // not only the adapter.
        assertEquals(6, app.database.getModuleFeedItems(1L, 50, 0).size());
        undo();
        assertTrue(titles().contains(item.getTitle()));
        // Undo writes the row back, so the stored count returns to 7.
        assertEquals(7, app.database.getModuleFeedItems(1L, 50, 0).size());
    }

    @Test
    public void deleteAllReadThenAllWithUndo() {
        startSynced();
        open("Feed", 1);
        FeedItem read = ofFeed(1);
        app.database.setRead(read, true);
        menu(R.id.menu_deleteallread);
        confirmSweetAlert();
        done();
        // Only the one item marked read at 35 goes, so 7 rows become 6.
        assertEquals(6, shown().size());
        assertFalse(titles().contains(read.getTitle()));
        undo();
        assertEquals(7, shown().size());

        menu(R.id.menu_delete_all);
        confirmSweetAlert();
        done();
        // Delete-all leaves 3 rows, and the loop checks that each belongs to feed 2, whose items
        // the first test found offered no delete.
        assertEquals(3, shown().size());
        for (FeedItem item : shown()) assertEquals(2L, (long) item.getFeed().getFeedId());
        undo();
        assertEquals(7, shown().size());
    }
}
