package app.core.api;

import app.core.data.model.ForumCatalog;
import java.util.List;

// SKELETON: to be implemented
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

    public static String build(ForumCatalog catalog, String topicId, String title, String forumId, boolean isAnnouncement) { return null; }
}
