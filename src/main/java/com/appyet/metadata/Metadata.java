package com.appyet.metadata;

import java.util.List;

/**
 * The app's configuration, read with Gson from assets/metadata.json.
 */
public class Metadata {
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public MetadataSetting MetadataSetting;
}
