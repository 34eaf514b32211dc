package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Acts on an item's media download (found by the item's media address) through the app's
 * DownloadManager, and on the mini player's bottom sheet. The app has no player, so no mini
 * player is ever shown and miniPlayerSheet stays null: hiding and showing then do nothing.
 */
public class MediaManager {
    /** Stop reason of a download the user paused (any value but STOP_REASON_NONE stops it). */
    public static final int STOP_REASON_PAUSED = 1;

    /** The bottom sheet of the mini player while one is shown, else null. */
    public View miniPlayerSheet;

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

    public void hideMiniPlayer() {
        if (miniPlayerSheet != null) {
            BottomSheetBehavior.from(miniPlayerSheet).setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    public void showMiniPlayer() {
        if (miniPlayerSheet != null) {
            BottomSheetBehavior.from(miniPlayerSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }
}
