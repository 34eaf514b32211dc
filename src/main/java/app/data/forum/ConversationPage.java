/*
 * Wraps a list of ForumConversation objects; the field starts null.
 */
package app.data.forum;

import java.util.List;

public class ConversationPage {
    public List<ForumConversation> conversations;
}
