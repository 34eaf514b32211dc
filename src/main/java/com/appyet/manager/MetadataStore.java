package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleFeed;
import java.util.Hashtable;
import java.util.List;

// SKELETON: to be implemented
public class MetadataStore {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;
    public MetadataStore(ApplicationContext context) { }
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) { return null; }
}
