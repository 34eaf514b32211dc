package com.appyet.manager;

import app.article.model.FeedGroupData;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import java.util.List;

// SKELETON: to be implemented
public class DatabaseManager {
    public DatabaseManager(ApplicationContext context) { }
    public void importMetadata(Metadata metadata) { }
    public List<Module> getModules() { return null; }
    public Module getModule(Long moduleId) { return null; }
    public List<Feed> getFeeds() { return null; }
    /** Stores the items of the feed that it doesn't hold yet; returns how many were added. */
    public int addFeedItems(Feed feed, List<FeedItem> items) { return 0; }
    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) { return null; }
    public List<FeedItem> getAllFeedItems(long limit, long offset) { return null; }
    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) { return null; }
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) { return null; }
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) { return null; }
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) { return null; }
    public void setRead(FeedItem item, boolean read) { }
    public void setStarred(Long feedItemId, boolean star) { }
    public void setEnclosurePosition(Long feedItemId, Integer position) { }
    public void markModuleItemsRead(Long moduleId) { }
    public void markItemsRead(List<FeedItem> items) { }
    public void markReadByQuery(String query) { }
    public void deleteFeedItem(FeedItem item, boolean deleted) { }
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) { return 0; }
    public void setModuleSubscribed(Long moduleId, boolean subscribed) { }
    public void cleanUp() { }
}
