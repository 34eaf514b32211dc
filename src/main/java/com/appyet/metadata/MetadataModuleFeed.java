package com.appyet.metadata;

public class MetadataModuleFeed {
    public long Id;
    public String Guid;
    public long ModuleId;
    public String Title;
    /**
     * The feed's address; one starting with "/" is on the server that the ServerUrl setting names.
     */
    public String Link;
    public String FeedType;
    public boolean IsAllowDelete;
}
