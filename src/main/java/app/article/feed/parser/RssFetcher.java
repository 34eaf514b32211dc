/*
 * Gives FeedFetcher the RSS 0.9x and 2.0 rules: the root and item elements carry no namespace, and
 * only item children without one are read into the FeedItem.
 */
package app.article.feed.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * RSS 0.9x/2.0: rss, channel, item; pubDate in RFC 822; enclosure url and type.
 */
public class RssFetcher extends FeedFetcher {
    public RssFetcher(Context context) {
        super(context);
    }

    @Override
    boolean isRoot(XmlPullParser parser) {
        // With namespace processing on, an unqualified element has an empty namespace, so an rss
        // root in any namespace is rejected.
        return parser.getNamespace().isEmpty() && parser.getName().equals("rss");
    }

    @Override
    boolean isItem(XmlPullParser parser) {
        return parser.getNamespace().isEmpty() && parser.getName().equals("item");
    }

    @Override
    void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        // The shared reader handles title, link and description first; the item start tag itself
        // falls through to the default case.
        if (!parser.getNamespace().isEmpty() || readTitleLinkDescription(parser, item)) {
            return;
        }
        switch (parser.getName()) {
            case "guid":
                item.setGuid(text(parser));
                break;
            case "pubDate":
                item.setPubDate(parseRfc822(text(parser)));
                break;
            case "enclosure":
                // Read from attributes only, so the parser stays on the start tag.
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                item.setEnclosureType(parser.getAttributeValue(null, "type"));
                break;
            default:
                break;
        }
    }
}
