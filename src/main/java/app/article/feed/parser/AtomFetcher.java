/*
 * Gives FeedFetcher's document walk the Atom rules. It recognizes the root and entry elements by
 * Atom namespace and local name, and maps each Atom child of an entry onto the FeedItem.
 */
package app.article.feed.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Atom 1.0: feed, entry; id is the guid; published (else updated) in RFC 3339; content (else
 * summary) is the description; link rel="alternate" (or no rel) is the link, rel="enclosure" the
 * enclosure.
 */
public class AtomFetcher extends FeedFetcher {
    static final String ATOM = "http://www.w3.org/2005/Atom";

    public AtomFetcher(Context context) {
        super(context);
    }

    @Override
    boolean isRoot(XmlPullParser parser) {
        // The namespace is compared from the constant's side, so a null or empty namespace just
        // fails the test.
        return ATOM.equals(parser.getNamespace()) && parser.getName().equals("feed");
    }

    @Override
    boolean isItem(XmlPullParser parser) {
        return ATOM.equals(parser.getNamespace()) && parser.getName().equals("entry");
    }

    @Override
    void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        // The entry start tag itself also arrives here and reaches the default case.
        if (!ATOM.equals(parser.getNamespace())) {
            return;
        }
        switch (parser.getName()) {
            case "title":
                item.setTitle(text(parser));
                break;
            case "id":
                item.setGuid(text(parser));
                break;
            case "published":
                item.setPubDate(parseIso8601(text(parser)));
                break;
            case "updated":
                // The text is read even when it is not used, so the parser moves to the element's
                // end tag before the walk continues.
                String updated = text(parser);
                // published wins over updated: a later published overwrites the date, while
                // updated fills in only when no date is set yet.
                if (item.getPubDate() == null) {
                    item.setPubDate(parseIso8601(updated));
                }
                break;
            case "content":
                item.setDescription(text(parser));
                break;
            case "summary":
                // Read unconditionally for the same reason as updated; summary is used only when
                // no content came first.
                String summary = text(parser);
                if (item.getDescription() == null) {
                    item.setDescription(summary);
                }
                break;
            case "link":
                String rel = parser.getAttributeValue(null, "rel");
                // Links with any other rel, such as self or related, are ignored.
                if (rel == null || rel.equals("alternate")) {
                    item.setLink(parser.getAttributeValue(null, "href"));
                } else if (rel.equals("enclosure")) {
                    item.setEnclosureLink(parser.getAttributeValue(null, "href"));
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                }
                break;
            default:
                break;
        }
    }
}
