package app.core.data.model;

/**
 * A row of a topic list: a topic, or (in the Subscribed list) a forum with its forum fields.
 */
public class ForumListItem extends Topic {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}
