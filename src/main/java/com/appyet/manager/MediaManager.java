package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

// SKELETON: to be implemented
public class MediaManager {
    public MediaManager(ApplicationContext context) { }
    public void removeDownload(FeedItem item) { }
    public void resumeDownload(FeedItem item) { }
    public void pauseDownload(FeedItem item) { }
    public void hideMiniPlayer() { }
    public void showMiniPlayer() { }
}
