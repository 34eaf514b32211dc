package app.article.feed.parser;

import android.content.Context;
import android.util.Xml;

import app.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the RSS, Atom and RDF fetchers share: the HTTP GET of the feed's address, the walk over
 * the document with XmlPullParser, the iTunes and Media RSS elements any format may carry, and
 * the date and duration rules. A subclass names its root and item elements and reads an item.
 * A fetch error, a parse error or a root of another format gives Failed.
 */
public abstract class FeedFetcher {
    static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    static final String MEDIA = "http://search.yahoo.com/mrss/";

    protected final ApplicationContext appContext;

    protected FeedFetcher(Context context) {
        appContext = (ApplicationContext) context.getApplicationContext();
    }

    abstract boolean isRoot(XmlPullParser parser);

    abstract boolean isItem(XmlPullParser parser);

    /**
     * Reads the item element itself and then each of its child elements (the parser stands on the
     * start tag; reading its text moves it to the end tag).
     */
    abstract void readItemElement(XmlPullParser parser, FeedItem item) throws Exception;

    public FetchResult fetch(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(appContext.settings.resolveUrl(feed.getLink())).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new FetchResult(FetchResult.FetchStatus.Failed, null);
            }
            List<FeedItem> items;
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                items = read(parser);
            }
            if (items == null) {
                return new FetchResult(FetchResult.FetchStatus.Failed, null);
            }
            Feed result = new Feed();
            result.setFeedId(feed.getFeedId());
            result.setModuleId(feed.getModuleId());
            result.setLink(feed.getLink());
            result.setFeedItems(items);
            return new FetchResult(FetchResult.FetchStatus.Success, result);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new FetchResult(FetchResult.FetchStatus.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<FeedItem> read(XmlPullParser parser) throws Exception {
        if (parser.nextTag() != XmlPullParser.START_TAG || !isRoot(parser)) {
            return null;
        }
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        int itemDepth = 0;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (item == null && isItem(parser)) {
                    item = new FeedItem();
                    itemDepth = parser.getDepth();
                    readItemElement(parser, item);
                } else if (item != null && parser.getDepth() == itemDepth + 1) {
                    if (ITUNES.equals(parser.getNamespace()) || MEDIA.equals(parser.getNamespace())) {
                        readExtension(parser, item);
                    } else {
                        readItemElement(parser, item);
                    }
                }
            } else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth) {
                items.add(item);
                item = null;
            }
        }
        return items;
    }

    private static void readExtension(XmlPullParser parser, FeedItem item) throws Exception {
        String name = parser.getName();
        if (ITUNES.equals(parser.getNamespace())) {
            if (name.equals("duration")) {
                item.setEnclosureDuration(parseDuration(text(parser)));
            } else if (name.equals("image")) {
                item.setImageLink(parser.getAttributeValue(null, "href"));
            }
        } else if (name.equals("thumbnail")) {
            item.setImageLink(parser.getAttributeValue(null, "url"));
        }
    }

    /**
     * Reads title, link and description, named alike in RSS and RDF; false for another element.
     */
    static boolean readTitleLinkDescription(XmlPullParser parser, FeedItem item) throws Exception {
        switch (parser.getName()) {
            case "title":
                item.setTitle(text(parser));
                return true;
            case "link":
                item.setLink(text(parser));
                return true;
            case "description":
                item.setDescription(text(parser));
                return true;
            default:
                return false;
        }
    }

    /**
     * The trimmed text of the element the parser stands on; nested markup is left out.
     */
    static String text(XmlPullParser parser) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            }
        }
        return sb.toString().trim();
    }

    /**
     * RFC 822 as RSS writes it ("Mon, 06 May 2024 09:30:00 +0000", zone as offset or name; day
     * name and seconds optional); null when it isn't one.
     */
    static Date parseRfc822(String value) {
        String s = value.substring(value.indexOf(',') + 1).trim();
        return parseDate(s, "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z");
    }

    /**
     * ISO 8601 / RFC 3339 as Atom and Dublin Core write it: a date, or a date and time with or
     * without seconds, fraction and zone (no zone is UTC); null when it isn't one.
     */
    static Date parseIso8601(String value) {
        String s = value.trim().replaceFirst("\\.\\d+", "");
        return parseDate(s, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd");
    }

    private static Date parseDate(String s, String... patterns) {
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * itunes:duration in seconds: "SS", "MM:SS" or "HH:MM:SS"; null when it isn't one.
     */
    static Integer parseDuration(String value) {
        try {
            int seconds = 0;
            for (String part : value.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
