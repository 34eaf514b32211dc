package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/**
 * Acts on an item's media download (found by the item's media address) through the app's
 * DownloadManager. The mini player is a stand-in (see hideMiniPlayer).
 */
public class MediaManager {
    /** Stop reason of a download the user paused (any value but STOP_REASON_NONE stops it). */
    public static final int STOP_REASON_PAUSED = 1;

    public MediaManager(ApplicationContext context) {
    }

    public void removeDownload(FeedItem item) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null) {
            ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(download.request.id);
        }
    }

    public void resumeDownload(FeedItem item) {
        setStopReason(item, Download.STOP_REASON_NONE);
    }

    public void pauseDownload(FeedItem item) {
        setStopReason(item, STOP_REASON_PAUSED);
    }

    private void setStopReason(FeedItem item, int stopReason) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null) {
            ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(download.request.id, stopReason);
        }
    }

    /**
     * The mini player's bottom sheet shows only while media plays, and the app has no player here
     * (a stand-in: playback is not rebuilt), so there is never a mini player to hide or show.
     */
    public void hideMiniPlayer() {
    }

    public void showMiniPlayer() {
    }
}
