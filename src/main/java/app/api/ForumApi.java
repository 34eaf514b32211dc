package app.api;

import app.core.api.ShareTextBuilder;
import app.core.data.model.Forum;
import app.core.data.model.ForumCatalog;
import app.core.data.model.Topic;
import app.data.forum.ConversationPage;
import com.appyet.context.ApplicationContext;
import java.util.List;

// SKELETON: to be implemented
public class ForumApi {
    public static class PagedResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public ForumApi(ApplicationContext context) { }
    public ForumCatalog getCatalog(long moduleId) { return null; }
    public Forum getForum(long moduleId, String forumId) { return null; }
    public void loadConfig(long moduleId) { }
    public boolean hasSession() { return false; }
    public void signIn(String userName, String userId) { }
    public void loadForums(long moduleId) { }
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) { return null; }
    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) { return null; }
    public void loadSubscribedForums(long moduleId) { }
    public List<Forum> getSubscribedForums(long moduleId) { return null; }
    public void resetSubscribedTopics(long moduleId) { }
    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) { return null; }
    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) { return null; }
    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) { return null; }
    public ShareTextBuilder.ListResult getTopicsStartedBy(long moduleId, String userName, String userId) { return null; }
    public ShareTextBuilder.ListResult getTopicsRepliedBy(long moduleId, String userName, String userId) { return null; }
    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) { return null; }
    public ShareTextBuilder.ActionResult subscribeTopic(long moduleId, String topicId) { return null; }
    public ShareTextBuilder.ActionResult unsubscribeTopic(long moduleId, String topicId) { return null; }
    public PagedResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) { return null; }
}
