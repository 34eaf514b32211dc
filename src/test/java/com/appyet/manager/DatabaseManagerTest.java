package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.article.model.FeedGroupData;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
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

    private List<FeedItem> store(long feedId, String... titles) {
        Feed feed = app.database.getFeeds().get((int) feedId - 1);
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(feedId + "-" + titles[i]);
            item.setTitle(titles[i]);
            item.setPubDate(new Date(1000L * (i + 1) + feedId));
            items.add(item);
        }
        db.addFeedItems(feed, items);
        return items;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void startWritesTheConfiguredModulesAndFeeds() {
        List<String> names = new ArrayList<>();
        for (Module module : db.getModules()) {
            names.add(module.getType() + ":" + module.getName());
        }
        assertEquals(Arrays.asList("Feed:Anime News", "Media:Podcast", "Feed:Archive", "FeedGroup:Highlights",
                "FeedQuery:Starred", "Download:Downloads", "Forum:Forum", "All:All items"), names);
        assertEquals(5, db.getFeeds().size());
    }

    @Test
    public void storesItemsOnceAndPagesNewestFirst() {
        store(1, "a", "b", "c");
        assertEquals(0, db.addFeedItems(db.getFeeds().get(0), store(1, "a", "b")));
        assertEquals(Arrays.asList("c", "b", "a"), titles(db.getModuleFeedItems(1L, 50, 0)));
        assertEquals(Arrays.asList("b"), titles(db.getModuleFeedItems(1L, 1, 1)));
        app.settings.setSortOrder(1);
        assertEquals(Arrays.asList("a", "b", "c"), titles(db.getModuleFeedItems(1L, 50, 0)));
    }

    @Test
    public void hideReadAndDeleteWithUndo() {
        List<FeedItem> items = store(1, "a", "b", "c");
        db.setRead(items.get(0), true);
        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("c", "b"), titles(db.getAllFeedItems(50, 0)));
        app.settings.setHideRead(false);
        assertEquals(2, db.deleteFeedItems(items.subList(1, 3), true));
        assertEquals(Arrays.asList("a"), titles(db.getAllFeedItems(50, 0)));
        db.deleteFeedItems(items.subList(1, 3), false);
        assertEquals(3, db.getAllFeedItems(50, 0).size());
        assertEquals(0, db.addFeedItems(db.getFeeds().get(0), store(1, "a")));
    }

    @Test
    public void groupsQueriesAndMarkRead() {
        List<FeedItem> news = store(1, "news");
        store(3, "episode");
        store(4, "review");
        FeedGroupData group = new FeedGroupData();
        group.feedIds = Arrays.asList(1L, 4L);
        assertEquals(Arrays.asList("review", "news"), titles(db.getFeedGroupItems(group, 50, 0)));
        db.setStarred(news.get(0).getFeedItemId(), true);
        assertEquals(Arrays.asList("news"), titles(app.metadataStore.getFeedQueryItems(db.getModule(5L), 50, 0)));
        db.markModuleItemsRead(4L);
        for (FeedItem item : db.getAllFeedItems(50, 0)) {
            assertEquals(item.getTitle(), !item.getTitle().equals("episode"), item.getIsRead());
        }
        assertTrue(db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", new ArrayList<>(), 50, 0).isEmpty());
    }
}
