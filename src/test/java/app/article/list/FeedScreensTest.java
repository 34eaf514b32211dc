/*
 * Drives the article list through app-level entry points. It covers a pull to refresh after a
 * start-up sync that reached no server, preview view intents for RSS, Atom, RDF and a missing
 * feed, and a media download followed by its deletion. preview and the tests read the list through
 * the inherited list field, so preview looks up the fragment in ContentFrameFragment again after
 * each intent. The download test follows the download through the tracker held by
 * ExoDownLoadManger's singleton, and it waits on that tracker's state rather than on the UI.
 */
package app.article.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTest;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The feeds' jobs tried from MainActivity: pull to refresh, preview per format, downloads.
 */
public class FeedScreensTest extends ArticleTest {
    /** A feed link viewed while the app runs. */
    private void preview(String link) {
        // newIntent hands the view intent to the running activity, and the link is resolved
        // against the configured server through settings.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(app.settings.resolveUrl(link)), "application/rss+xml"));
        idle();
        list = (ArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        loaded();
    }

    @Test
    public void pullToRefreshFillsTheFeedListOnce() {
        String serverUrl = app.settings.getServerUrl();
        app.settings.setServerUrl("http://127.0.0.1:1"); // the start-up sync reaches no server
        startActivity();
        open("Feed", 1);
        // The empty view is only checked once no sync is running, so the failed start-up sync has
        // finished.
        waitUntil(() -> app.getRunningSyncCount() == 0);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());

        // Restoring the real address before onRefresh lets the refresh reach the stub server.
        app.settings.setServerUrl(serverUrl);
        list.onRefresh();
        waitUntil(() -> list.adapter.getItemCount() > 1);
        loaded();
        assertEquals(7, shown().size());
        // A second refresh over a filled list must still show 7 rows, so items already stored are
        // not listed twice.
        list.onRefresh();
        waitUntil(() -> app.getRunningSyncCount() == 0);
        loaded();
        assertEquals(7, shown().size());
    }

    @Test
    public void previewListsEachFormatsItemsNewestFirst() {
        startActivity();
        preview("/feeds/anime.rss");
        // The expected titles are in newest-first order, one list per feed format.
        assertEquals(Arrays.asList("Manga sales report", "Spring season line-up announced", "Studio opens a second branch", "Film tops the box office"), titles());
        preview("/feeds/anime.atom");
        assertEquals(Arrays.asList("Director interview", "Voice cast and crew revealed", "Convention dates set"), titles());
        preview("/feeds/anime.rdf");
        assertEquals(Arrays.asList("Figure release dates", "Soundtrack on sale", "Streaming schedule"), titles());
        // A path the server does not serve leaves the list empty, with its empty view showing.
        preview("/feeds/missing.rss");
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }

    @Test
    public void downloadedMediaIsListedUntilItsDownloadIsDeleted() {
        DownloadTest.validateNetwork(app);
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        startSynced();
        open("Media", 2);
        FeedItem episode = shown().get(0);
        // The third row of the Media module must not offer a download action.
        assertFalse(sheetTitles(position(shown().get(2))).contains(app.getString(R.string.download)));

        // Adapter position 1 is shown().get(0), the episode, because position 0 holds the leading
        // row.
        choose(1, R.string.download);
        assertTrue(((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString().endsWith(episode.getTitle()));
        waitUntil(() -> tracker.getDownload(episode.getMediaUrl()) != null && tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_COMPLETED);
        // Idling the main looper for a second lets main-thread work that follows the completed
        // download run before DownloadState is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Download.STATE_COMPLETED, episode.DownloadState);
        List<String> actions = sheetTitles(1);
        assertTrue(actions.contains(app.getString(R.string.delete_download)));
        // A completed download offers delete-download but none of download, pause or resume.
        assertFalse(actions.contains(app.getString(R.string.download)) || actions.contains(app.getString(R.string.pause)) || actions.contains(app.getString(R.string.resume)));
        // Closes the latest dialog, the sheet read at 141, before switching module.
        ShadowDialog.getLatestDialog().dismiss();

        // Module 6, the Download list, must list only the completed episode.
        open("Download", 6);
        assertEquals(Collections.singletonList(episode.getTitle()), titles());
        choose(1, R.string.delete_download);
        waitUntil(() -> tracker.getDownload(episode.getMediaUrl()) == null);
        // The module is opened again after the tracker drops the download, so the list is rebuilt
        // from the current downloads.
        open("Download", 6);
        assertTrue(shown().isEmpty());
    }
}
