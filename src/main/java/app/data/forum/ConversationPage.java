package app.data.forum;

import java.util.List;

// SKELETON: to be implemented
public class ConversationPage {
    public List<ForumConversation> conversations;
}
