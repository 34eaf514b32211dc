package app.article.model;

import java.util.List;

/**
 * A FeedGroup module's JSON data: the ids of the feeds whose items it lists.
 */
public class FeedGroupData {
    public List<Long> feedIds;
}
