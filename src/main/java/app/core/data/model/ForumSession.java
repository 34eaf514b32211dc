package app.core.data.model;

import app.data.forum.ForumConversation;

/**
 * What the user chose last in the forum screens: the topic row and the conversation.
 */
public class ForumSession {
    public ForumListItem selectedItem;
    public ForumConversation selectedConversation;
}
