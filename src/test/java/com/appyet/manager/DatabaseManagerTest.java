/*
 * Checks that marking a module's items read touches only the feeds of that module, using the app's
 * own database under Robolectric without the base class's server. store() writes titled items into
 * an existing feed chosen by a 1-based id.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private ApplicationContext app;
    private DatabaseManager db;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
    }

    /**
     * Picks feed feedId from getFeeds() at index feedId - 1, so feeds must be listed in id order
     * starting at 1; the guid "<feedId>-<title>" keeps items of different feeds apart.
     */
    private void store(long feedId, String... titles) {
        Feed feed = app.database.getFeeds().get((int) feedId - 1);
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(feedId + "-" + titles[i]);
            item.setTitle(titles[i]);
            // Dates are 1000 * (i + 1) + feedId ms, e.g. feed 3's second title gets 2003 ms, so no
            // two stored items share a date.
            item.setPubDate(new Date(1000L * (i + 1) + feedId));
            items.add(item);
        }
        db.addFeedItems(feed, items);
    }

    @Test
    public void markingAFeedGroupReadMarksOnlyItsFeedsItems() {
        store(1, "news");
        store(3, "episode");
        store(4, "review");
        // Module 4 is expected to cover feeds 1 and 4 but not 3: afterwards "news" and "review"
        // are read and "episode" is not.
        db.markModuleItemsRead(4L);
        for (FeedItem item : db.getAllFeedItems(50, 0)) {
            // The title is the failure message, so a failing run names the item with the wrong
            // read flag.
            assertEquals(item.getTitle(), !item.getTitle().equals("episode"), item.getIsRead());
        }
    }
}
