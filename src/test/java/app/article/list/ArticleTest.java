/*
 * Helpers that drive MainActivity and its ArticleListFragment step by step. Each helper that
 * clicks, scrolls or opens something then calls idle() or waitUntil, so the next assertion sees
 * the result. Tests call startSynced first, then open, then the menu and item-sheet helpers, which
 * read the list field that open sets.
 */
package app.article.list;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testutil.AppTest;

/**
 * Starts MainActivity on the items its start-up sync stored from the stub feeds, opens a
 * module's article list and works its menus.
 */
public abstract class ArticleTest extends AppTest {
    protected ArticleListFragment list;

    protected void startSynced() {
        startActivity();
        // The test needs both conditions: a finished sync and at least 73 stored items. The count
        // alone could pass while a sync is still storing.
        waitUntil(() -> app.getRunningSyncCount() == 0 && app.database.getAllFeedItems(100, 0).size() >= 73);
    }

    protected ArticleListFragment open(String type, long moduleId) {
        activity.openModule(type, moduleId, null, false, false);
        idle();
        // The fragment is found by its tag; the cast fails if the opened module shows another kind
        // of fragment.
        list = (ArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        loaded();
        return list;
    }

    protected void loaded() {
        // Loaded means the adapter is set, no load task is running and no refresh is pending.
        waitUntil(() -> list.adapter != null && list.loadTask == null && list.pendingRefreshCount == 0);
    }

    /** Waits for the list's tasks (toggles, deletes, reloads) to end. */
    protected void done() {
        idle();
        waitUntil(() -> list.pendingRefreshCount == 0 && list.loadTask == null);
    }

    /** The list's items, slots left out. */
    protected List<FeedItem> shown() {
        List<FeedItem> items = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            if (item != null) items.add(item);
        }
        return items;
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : shown()) titles.add(item.getTitle());
        return titles;
    }

    protected void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses the row and returns the rows of the item sheet that opens. */
    protected List<TextView> sheet(int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // the row is scrolled into view and layout is let run first.
        list.recyclerView.scrollToPosition(position);
        idle();
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The rows are the children of the first child of the sheet's design_bottom_sheet. Each
        // child is cast to TextView, so any other kind of child would throw.
        ViewGroup menu = (ViewGroup) ((ViewGroup) sheet.findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) rows.add((TextView) menu.getChildAt(i));
        return rows;
    }

    protected List<String> sheetTitles(int position) {
        List<String> titles = new ArrayList<>();
        for (TextView row : sheet(position)) titles.add(row.getText().toString());
        return titles;
    }

    protected void choose(int position, int titleRes) {
        for (TextView row : sheet(position)) {
            // Rows are matched by their shown text against the string resource. If no row matches,
            // the AssertionError names the missing title.
            if (row.getText().toString().equals(app.getString(titleRes))) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + app.getString(titleRes));
    }

    protected FeedItem ofFeed(long feedId) {
        for (FeedItem item : shown()) {
            if (item.getFeed().getFeedId() == feedId) return item;
        }
        throw new AssertionError("no item of feed " + feedId);
    }

    protected int position(FeedItem item) {
        // The index is taken in the adapter's full list, slots included, so it fits
        // findViewHolderForAdapterPosition and sheet, unlike the indices of shown().
        return list.adapter.getItems().indexOf(item);
    }

    protected void confirmSweetAlert() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
    }

    protected void undo() {
        // The action button is that of the snackbar the last delete or toggle showed in the
        // activity.
        View action = activity.findViewById(R.id.snackbar_action);
        action.performClick();
        done();
        // an item's undo reloads the list half a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        done();
    }
}
