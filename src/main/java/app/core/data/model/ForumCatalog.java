package app.core.data.model;

import java.util.List;

/**
 * What the app knows of one Forum module's server: its web address, its settings, its forums
 * and the signed-in user's session.
 */
public class ForumCatalog {
    public static class Config {
        public boolean searchEnabled;
        public boolean unreadTracking;
    }

    /**
     * The forum's web address; its calls go to webUrl + "/api/" + name.
     */
    public String webUrl;
    public Config config;
    /**
     * The forum tree as the server sent it; forums is the same forums as a flat list.
     */
    public List<Forum> forumData;
    public List<Forum> forums;
    public List<Forum> subscribedForums;
    public String userName;
    public String userId;
    public String token;
    /**
     * True once a stored session has been checked with the server (or there was none).
     */
    public boolean sessionChecked;

    public boolean isSignedIn() {
        return token != null;
    }

    public boolean isSearchEnabled() {
        return config != null && config.searchEnabled;
    }

    public boolean isUnreadTrackingEnabled() {
        return config != null && config.unreadTracking;
    }
}
