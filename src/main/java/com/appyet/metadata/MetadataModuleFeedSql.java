package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /**
     * The WHERE clause that selects the FeedQuery module's items.
     */
    public String Query;
}
