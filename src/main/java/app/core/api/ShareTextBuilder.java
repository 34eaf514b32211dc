package app.core.api;

import app.core.data.model.ForumCatalog;
import java.util.List;

/**
 * The web address of a forum topic, and the result types of the forum calls.
 */
public class ShareTextBuilder {
    public static class ListResult {
        public boolean success;
        public String message;
        public List<?> data;
    }

    public static class ActionResult {
        public boolean success;
        public String message;
    }

    public static String build(ForumCatalog catalog, String topicId, String title, String forumId, boolean isAnnouncement) {
        return catalog.webUrl + "/topic/" + topicId;
    }
}
