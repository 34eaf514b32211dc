package app.article.feed.parser;

import com.appyet.data.Feed;

// SKELETON: to be implemented
public class FetchResult {
    public enum FetchStatus { Success, Failed, NoChange }
    public FetchStatus getStatus() { return FetchStatus.Failed; }
    public Feed getFeed() { return null; }
}
