/*
 * Fetches the stub feeds through each format's fetcher and checks what parsing yields: item
 * counts, guids, dates in each format's style, images, enclosures and durations. Every address
 * starting with "/" comes back prefixed with the ServerUrl setting. It also checks that a
 * mismatched format or a broken link ends in Failed.
 */
package app.article.feed.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;

import java.time.Instant;
import java.util.List;

import testutil.AppTest;

public class FeedFetcherTest extends AppTest {
    /**
     * The feed carries only a link; a link like "/feeds/anime.rss" lies on the server that
     * getServerUrl names.
     */
    private FetchResult fetch(FeedFetcher fetcher, String link) {
        Feed feed = new Feed();
        feed.setLink(link);
        return fetcher.fetch(feed);
    }

    private List<FeedItem> items(FeedFetcher fetcher, String link) {
        FetchResult result = fetch(fetcher, link);
        // Asserting Success first makes a failed fetch fail here instead of later on a null feed.
        assertEquals(FetchResult.FetchStatus.Success, result.getStatus());
        return result.getFeed().getFeedItems();
    }

    private static void assertDate(String expected, FeedItem item) {
        // Comparing instants makes the check independent of the time zone the Date was built in.
        assertEquals(Instant.parse(expected), item.getPubDate().toInstant());
    }

    @Test
    public void rssReadsRfc822DatesAndImages() {
        List<FeedItem> items = items(new RssFetcher(app), "/feeds/anime.rss");
        assertEquals(4, items.size());
        assertEquals("anime-rss-1", items.get(0).getGuid());
        assertDate("2024-05-06T09:30:00Z", items.get(0));
        assertDate("2024-05-05T18:00:00Z", items.get(1));
        assertDate("2024-05-04T10:15:00Z", items.get(2));
        // The fetcher leaves a missing date null; SyncService.prepareFeedItem fills in the current
        // time only later, during a sync.
        assertNull(items.get(3).getPubDate());
        // The image address found for the item is resolved against the server, like the feed's
        // other relative links.
        assertEquals(app.settings.getServerUrl() + "/images/studio.png", items.get(1).getImageLink());
        assertNull(items.get(0).getEnclosureLink());
    }

    @Test
    public void rssReadsEnclosuresAndDurations() {
        List<FeedItem> items = items(new RssFetcher(app), "/feeds/podcast.rss");
        FeedItem episode = items.get(0);
        // Both the enclosure link and the image come back as whole addresses on the test server.
        assertEquals(app.settings.getServerUrl() + "/media/episode2.wav", episode.getEnclosureLink());
        assertEquals("audio/wav", episode.getEnclosureType());
        // The durations are Integer objects, so the expected values are boxed to compare by value.
        assertEquals(Integer.valueOf(3723), episode.getEnclosureDuration());
        assertEquals(app.settings.getServerUrl() + "/images/episode2.png", episode.getImageLink());
        assertEquals(Integer.valueOf(330), items.get(1).getEnclosureDuration());
        // An item without an enclosure keeps a null link.
        assertNull(items.get(2).getEnclosureLink());
    }

    @Test
    public void atomReadsLinksDatesAndContent() {
        List<FeedItem> items = items(new AtomFetcher(app), "/feeds/anime.atom");
        assertEquals(3, items.size());
        assertEquals("urn:anime:atom:1", items.get(0).getGuid());
        assertEquals(app.settings.getServerUrl() + "/articles/director-interview", items.get(0).getLink());
        // published wins over updated; a fraction and an offset are read; a plain date is midnight UTC
        assertDate("2024-05-06T10:00:00Z", items.get(0));
        assertDate("2024-05-05T06:00:00Z", items.get(1));
        assertDate("2024-05-04T00:00:00Z", items.get(2));
        assertEquals(app.settings.getServerUrl() + "/articles/voice-cast", items.get(1).getLink());
        // The Atom item's image becomes its enclosure link, and its content keeps its HTML markup
        // as text.
        assertEquals(app.settings.getServerUrl() + "/images/cast.png", items.get(1).getEnclosureLink());
        assertEquals("<p>Ten actors join the cast.</p>", items.get(1).getDescription());
    }

    @Test
    public void rdfReadsAboutAndDcDate() {
        List<FeedItem> items = items(new RdfFetcher(app), "/feeds/anime.rdf");
        assertEquals(3, items.size());
        // The RDF item's guid is its article address, resolved against the server.
        assertEquals(app.settings.getServerUrl() + "/articles/figure-release", items.get(0).getGuid());
        assertEquals("Figure release dates", items.get(0).getTitle());
        assertDate("2024-05-02T22:45:00Z", items.get(0));
        assertDate("2024-05-02T20:00:00Z", items.get(1));
        assertDate("2024-05-01T00:00:00Z", items.get(2));
    }

    @Test
    public void otherFormatOrBrokenLinkFails() {
        assertEquals(FetchResult.FetchStatus.Failed, fetch(new RssFetcher(app), "/feeds/anime.atom").getStatus());
        assertEquals(FetchResult.FetchStatus.Failed, fetch(new AtomFetcher(app), "/feeds/anime.rdf").getStatus());
        assertEquals(FetchResult.FetchStatus.Failed, fetch(new RdfFetcher(app), "/feeds/anime.rss").getStatus());
        assertEquals(FetchResult.FetchStatus.Failed, fetch(new RssFetcher(app), "/feeds/missing.rss").getStatus());
        assertEquals(FetchResult.FetchStatus.Failed, fetch(new RssFetcher(app), "/media/episode1.wav").getStatus());
    }
}
