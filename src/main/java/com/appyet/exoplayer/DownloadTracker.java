package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import app.util.ErrorLogger;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.util.HashMap;

/**
 * The downloads of the DownloadManager by media address: read from its index at start, then kept
 * up to date by its listener (on the main thread). A Download's progress object is the one the
 * download thread updates, so getPercentDownloaded() of a tracked download is live.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                synchronized (downloads) {
                    downloads.put(download.request.uri, download);
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                synchronized (downloads) {
                    downloads.remove(download.request.uri);
                }
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(String url) {
        synchronized (downloads) {
            return downloads.get(Uri.parse(url));
        }
    }

    /**
     * A copy, safe to read on any thread.
     */
    public HashMap<Uri, Download> getDownloads() {
        synchronized (downloads) {
            return new HashMap<>(downloads);
        }
    }

    /**
     * Starts downloading the media file at url under the request id given (the feed item's id).
     * The media here are single files (progressive): the fragment manager, title, extension and
     * renderers factory, which choosing the tracks of an adaptive stream would need, go unused.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).build());
    }
}
