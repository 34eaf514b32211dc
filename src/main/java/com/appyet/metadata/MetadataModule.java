package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    /**
     * Type-specific data as JSON text: a FeedGroup's feed ids, a Forum's address.
     */
    public String JsonData;
}
