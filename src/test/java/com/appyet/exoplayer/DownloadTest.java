/*
 * Runs the app's ExoPlayer download path against a media file served locally: it marks the network
 * validated, queues a download through DownloadTracker, then pauses, resumes, completes and
 * removes it through app.mediaManager, polling the tracker for each state. The order matters:
 * downloads are paused on the manager first so the request stays queued until the item-level pause
 * is applied.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import testutil.AppTest;

public class DownloadTest extends AppTest {
    /** The device reports its network validated, as DownloadManager's network requirement asks. */
    public static void validateNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        // Capabilities holding only NET_CAPABILITY_VALIDATED, the capability this method sets on
        // the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // Each callback already registered is told of the change directly, so listeners set up
        // before this call see the validated network too.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    @Test
    public void downloadCompletesAndPauseResumeRemoveChangeState() {
        validateNetwork(app);
        DownloadManager manager = ExoDownLoadManger.getSingle().getDownloadManager();
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        FeedItem item = new FeedItem();
        item.setEnclosureLink(app.settings.getServerUrl() + "/media/episode1.wav");
        // The media URL derived from the enclosure link is the key for every tracker lookup below,
        // and for the downloads map once parsed to a Uri.
        String url = item.getMediaUrl();

        manager.pauseDownloads(); // holds the download queued until the item is paused
        // "42" is the request id, checked after completion; the tracker reports the download under
        // the URL.
        tracker.download(null, "42", "Episode 1", url, "mp4", null);
        waitUntil(() -> tracker.getDownload(url) != null && tracker.getDownload(url).state == Download.STATE_QUEUED);
        // The item-level pause is applied while the manager is paused, so resuming the manager
        // leaves this download STOPPED instead of starting it.
        app.mediaManager.pauseDownload(item);
        manager.resumeDownloads();
        waitUntil(() -> tracker.getDownload(url).state == Download.STATE_STOPPED);

        // Resuming the item lets it run to completion against the served file.
        app.mediaManager.resumeDownload(item);
        waitUntil(() -> tracker.getDownload(url).state == Download.STATE_COMPLETED);
        Download download = tracker.getDownloads().get(Uri.parse(url));
        assertEquals("42", download.request.id);
        // The full file is fetched: 2044 bytes and 100 percent, with no tolerance on the
        // percentage.
        assertEquals(2044, download.getBytesDownloaded());
        assertEquals(100f, download.getPercentDownloaded(), 0f);

        // After removal the tracker forgets the URL and holds no downloads at all.
        app.mediaManager.removeDownload(item);
        waitUntil(() -> tracker.getDownload(url) == null);
        assertTrue(tracker.getDownloads().isEmpty());
    }
}
