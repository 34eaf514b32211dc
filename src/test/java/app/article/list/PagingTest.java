/*
 * Checks paging, ad slots and bar placement in the article list. Module 3 holds 63 items: the
 * first page shows 50, and scrolling to the end loads the rest until noMoreItems is set.
 * assertSlots checks after each page that item rows and ad slots keep their positions. Other tests
 * measure the first item against the app bar and drag the list to hide and show the toolbar.
 */
package app.article.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PagingTest extends ArticleTest {
    /** The leading row at 0, then an ad slot after every 10 items, the first at 2. */
    private void assertSlots() {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            // Position 0 must have type -2; positions 2, 13, 24 and so on, where (i - 2) % 11 ==
            // 0, must have type -1; all others must have type 0. For example i = 13 gives 11 % 11
            // == 0, an ad slot.
            assertEquals(i == 0 ? -2 : (i - 2) % 11 == 0 ? -1 : 0, list.adapter.getItemViewType(i));
        }
    }

    @Test
    public void moreThanFiftyItemsPageIn() {
        startSynced();
        open("Feed", 3);
        assertEquals(50, shown().size());
        assertSlots();
        // The ad slot at position 2 is bound as a TextView holding the placeholder text.
        assertEquals(app.getString(R.string.ad_placeholder), ((TextView) list.recyclerView.findViewHolderForAdapterPosition(2).itemView).getText().toString());

        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        // Scrolling to the last adapter position asks for the next page, and the wait ends when
        // the list reports no more items.
        waitUntil(() -> list.noMoreItems);
        Set<Long> ids = new HashSet<>();
        for (FeedItem item : shown()) ids.add(item.getFeedItemId());
        // Collecting ids into a set shows the 63 rows are 63 distinct items, with no duplicates
        // across pages.
        assertEquals(63, ids.size());
        assertEquals(63, shown().size());
        assertSlots();
    }

    /** Archive, with 100 more items: 163. After the second page, a layout change, then the rest. */
    @Test
    public void aLayoutChangeSkipsNoItemOfTheNextPage() {
        startSynced();
        List<FeedItem> more = new ArrayList<>();
        // Guids more-1 to more-100 with publication dates only 1 to 100 seconds after the epoch.
        for (int i = 1; i <= 100; i++) {
            FeedItem item = new FeedItem();
            item.setGuid("more-" + i);
            item.setPubDate(new Date(i * 1000L));
            more.add(item);
        }
        // The items go to the fifth feed returned by getFeeds, whose items the test expects in
        // module 3.
        app.database.addFeedItems(app.database.getFeeds().get(4), more);
        open("Feed", 3);
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        // Two pages of 50 have loaded.
        waitUntil(() -> shown().size() == 100);
        menu(R.id.menu_layout);
        // Position 0 of the layout chooser is the grid layout, as LayoutChooserTest shows.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        waitUntil(() -> {
            // Each loaded page needs another scroll to the end before the next page is requested,
            // so the scroll repeats inside the wait.
            list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
            return list.noMoreItems;
        });
        Set<Long> ids = new HashSet<>();
        for (FeedItem item : shown()) ids.add(item.getFeedItemId());
        // All 163 distinct items, 63 plus the 100 added, must be shown with none skipped or
        // repeated across the layout change.
        assertEquals(163, ids.size());
        assertEquals(163, shown().size());
    }

    /** The top of the first item's row, less the bottom of the app bar, in px. */
    private int firstRowBelowTheBars() {
        int first = 0;
        while (list.adapter.getItem(first) == null) first++;
        int[] row = new int[2];
        list.recyclerView.findViewHolderForAdapterPosition(first).itemView.getLocationInWindow(row);
        View bars = activity.findViewById(R.id.appBarLayout);
        int[] bar = new int[2];
        bars.getLocationInWindow(bar);
        // The row's top minus the bar's top and height gives the gap below the app bar; a negative
        // value means the row is hidden under the bars.
        return row[1] - bar[1] - bars.getHeight();
    }

    @Test
    public void theFirstItemShowsBelowTheBarsWithAndWithoutTabs() {
        startSynced();
        open("Feed", 1);
        assertTrue(firstRowBelowTheBars() >= 0);
        // Submitting a search puts a search list in place, with the home tabs gone, so the gap is
        // measured again without tabs.
        list.onQueryTextSubmit("studio");
        idle();
        list = (ArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        loaded();
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertTrue(firstRowBelowTheBars() >= 0);
    }

    private void drag(float fromY, float toY) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN is at fromY, MOVE at the midpoint and UP at toY; drag(400, 100) gives 400, 250
            // and 100.
            float y = action == MotionEvent.ACTION_DOWN ? fromY : action == MotionEvent.ACTION_MOVE ? (fromY + toY) / 2 : toY;
            list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
        }
        // Idling a second lets the scroll and the toolbar's reaction settle before the assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void draggingUpHidesTheToolbarAndDownShowsIt() {
        startSynced();
        open("Feed", 3);
        // Dragging the finger up scrolls the content and hides the toolbar; dragging back down
        // shows it again.
        drag(400, 100);
        assertFalse(activity.isToolbarVisible());
        drag(100, 400);
        assertTrue(activity.isToolbarVisible());
    }
}
