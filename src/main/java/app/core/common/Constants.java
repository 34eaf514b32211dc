/*
 * Shared enums; a TopicListMode value travels as ForumTopicFragment's ARG_DISPLAY_MODE argument.
 */
package app.core.common;

public class Constants {
    public enum PageType {
        FeedArticleView
    }

    public enum TopicListMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }
}
