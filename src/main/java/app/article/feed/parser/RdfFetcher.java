/*
 * Gives FeedFetcher the RSS 1.0 rules: the root is rdf:RDF, and items are RSS 1.0 item elements
 * that may sit beside the channel rather than inside it. Dublin Core date is read first, and other
 * RSS 1.0 children go to the shared title, link and description reader.
 */
package app.article.feed.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * RSS 1.0 (RDF): rdf:RDF with channel and item elements side by side; rdf:about of an item is
 * its guid; dc:date in ISO 8601.
 */
public class RdfFetcher extends FeedFetcher {
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String RSS1 = "http://purl.org/rss/1.0/";
    static final String DC = "http://purl.org/dc/elements/1.1/";

    public RdfFetcher(Context context) {
        super(context);
    }

    @Override
    boolean isRoot(XmlPullParser parser) {
        return RDF.equals(parser.getNamespace()) && parser.getName().equals("RDF");
    }

    @Override
    boolean isItem(XmlPullParser parser) {
        return RSS1.equals(parser.getNamespace()) && parser.getName().equals("item");
    }

    @Override
    void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        if (DC.equals(parser.getNamespace()) && parser.getName().equals("date")) {
            item.setPubDate(parseIso8601(text(parser)));
        } else if (RSS1.equals(parser.getNamespace())) {
            if (parser.getName().equals("item")) {
                // Reached on the item's own start tag; about is looked up as an attribute in the
                // RDF namespace.
                item.setGuid(parser.getAttributeValue(RDF, "about"));
            } else {
                // The boolean is not needed here: an unmatched element is simply skipped.
                readTitleLinkDescription(parser, item);
            }
        }
    }
}
