package app.core.data.model;

import java.util.List;

// SKELETON: to be implemented
public class ForumCatalog {
    public Object config;
    public Object forumData;
    public List<Forum> forums;
    public boolean isSignedIn() { return false; }
    public boolean isSearchEnabled() { return false; }
    public boolean isUnreadTrackingEnabled() { return false; }
}
