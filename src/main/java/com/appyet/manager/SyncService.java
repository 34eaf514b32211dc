package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import java.util.List;

// SKELETON: to be implemented
public class SyncService {
    public SyncService(ApplicationContext context) { }
    public void syncModule(Long moduleId, boolean manual) { }
    public void syncAll(boolean manual) { }
    public void prepareFeedItem(Feed feed, FeedItem item) { }
    public void processFeedItems(List<FeedItem> items, boolean manual) { }
    public int getRunningCount() { return 0; }
}
