package app.article.feed.parser;

import android.content.Context;
import com.appyet.data.Feed;

// SKELETON: to be implemented
public class AtomFetcher {
    public AtomFetcher(Context context) { }
    public FetchResult fetch(Feed feed) { return null; }
}
