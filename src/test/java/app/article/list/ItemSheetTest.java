/*
 * Checks what tapping a row and the row's action sheet do in the article list. It covers opening
 * an item's link, toggling star, read and played state, and jumping from the starred query list to
 * the item's channel. Each change is asserted on the FeedItem, on the database where stored, and
 * on the bound row views found through row.
 */
package app.article.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;

import org.junit.Test;

import java.util.Collections;

public class ItemSheetTest extends ArticleTest {
    /**
     * findViewHolderForAdapterPosition has a holder only for laid-out positions, so row suits the
     * first rows on screen.
     */
    private View row(int position) {
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void starAndReadToggleAndTheStarredQueryGoesToTheChannel() {
        startSynced();
        open("Feed", 1);
        FeedItem first = shown().get(0);
        // Position 2 is the first ad slot in PagingTest's layout, so clicking it starts nothing,
        // while position 1, the first item, opens its link.
        row(2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(1).performClick();
        assertEquals(first.getLink(), shadowOf(activity).getNextStartedActivity().getDataString());
        // A plain feed list does not offer the go-to-channel action; the query list at 199 does.
        assertFalse(sheetTitles(1).contains(app.getString(R.string.goto_channel)));
        choose(1, R.string.toggle_star);
        done();
        assertTrue(first.getIsStar());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.star).getVisibility());
        choose(1, R.string.toggle_read);
        done();
        // reloadFeedItems reads the item back from the database, which proves the read flag was
        // stored and not only set on the object.
        assertTrue(app.database.reloadFeedItems(Collections.singletonList(first)).get(0).getIsRead());
        // A read row draws its title in the theme's footer color.
        assertEquals(app.getResources().getColor(R.color.theme_light_footer), ((TextView) row(1).findViewById(R.id.title)).getCurrentTextColor());

        // Module 5, the starred query, lists only the item starred at 188.
        open("FeedQuery", 5);
        assertEquals(Collections.singletonList(first.getTitle()), titles());
        choose(1, R.string.goto_channel);
        // Going to the channel puts a different fragment in ContentFrameFragment, so the wait ends
        // once the lookup no longer returns list.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") != list);
    }

    @Test
    public void playedToggleFollowsTheDuration() {
        startSynced();
        open("Media", 2);
        FeedItem episode = shown().get(0);
        // With a duration of 3723, marking the episode played sets its position to 3723 and marks
        // it read, and a second toggle resets it to 0 and unread.
        assertEquals(Integer.valueOf(3723), episode.getEnclosureDuration());
        choose(1, R.string.toggle_played);
        done();
        assertEquals(Integer.valueOf(3723), episode.getEnclosureCurrentPosition());
        assertTrue(episode.getIsRead());
        assertEquals(app.getString(R.string.played), ((TextView) row(1).findViewById(R.id.download_state)).getText().toString());
        choose(1, R.string.toggle_played);
        done();
        assertEquals(Integer.valueOf(0), episode.getEnclosureCurrentPosition());
        assertFalse(episode.getIsRead());

        // Without a duration, 1 marks it played and a second toggle 0.
        episode.setEnclosureDuration(null);
        choose(1, R.string.toggle_played);
        done();
        assertEquals(Integer.valueOf(1), episode.getEnclosureCurrentPosition());
        choose(1, R.string.toggle_played);
        done();
        assertEquals(Integer.valueOf(0), episode.getEnclosureCurrentPosition());
        // The third shown item of the Media module offers no played toggle.
        assertFalse(sheetTitles(position(shown().get(2))).contains(app.getString(R.string.toggle_played)));
    }
}
