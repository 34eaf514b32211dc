package app.article.feed.parser;

import com.appyet.data.Feed;

/**
 * What a fetcher gives back: the status and, on Success, the feed with its items.
 */
public class FetchResult {
    public enum FetchStatus { Success, Failed, NoChange }

    private final FetchStatus status;
    private final Feed feed;

    public FetchResult(FetchStatus status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public FetchStatus getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
