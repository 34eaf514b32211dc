package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds as the lists last loaded them, with their configuration entries, and the configured
 * queries of FeedQuery modules.
 */
public class MetadataStore {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();
    private final ApplicationContext context;

    public MetadataStore(ApplicationContext context) {
        this.context = context;
    }

    /**
     * The items that the module's configured query selects; none when it has no query.
     */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        for (MetadataModule mModule : context.metadata.MetadataModules) {
            if (mModule.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql mSql : context.metadata.MetadataModuleFeedSqls) {
                    if (mSql.ModuleId == mModule.Id) {
                        return context.database.getFeedItemsWhere(mSql.Query, null, limit, offset);
                    }
                }
            }
        }
        return new ArrayList<>();
    }
}
