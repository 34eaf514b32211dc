/*
 * Holds a feed as the database stores it, together with the items parsed from its document once it
 * is fetched.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed of a module, and when fetched, the items its document holds.
 */
public class Feed {
    /**
     * DatabaseManager stores this as its constant name and reads it back with valueOf, so any
     * stored text other than RSS, ATOM or RDF throws.
     */
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    private Long FeedId;
    private Long ModuleId;
    private String Guid;
    private String Title;
    private String Link;
    private String ImageLink;
    private FeedTypeEnum FeedType;
    /**
     * Filled only by a fetch; feeds read by DatabaseManager leave it unset.
     */
    private List<FeedItem> FeedItems;

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long feedId) { FeedId = feedId; }
    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }
    public List<FeedItem> getFeedItems() { return FeedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { FeedItems = feedItems; }
}
