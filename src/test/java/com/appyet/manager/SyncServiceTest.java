/*
 * Runs SyncService against the local server and checks both the stored items and that each sync
 * ends with one broadcast of app.broadcastAction. sync() starts a module or full sync, expects
 * exactly one running sync at once, waits for one more broadcast and then expects none running.
 * listen() must be called before sync(), or waitUntil() times out.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.appyet.data.FeedItem;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import testutil.AppTest;

public class SyncServiceTest extends AppTest {
    /**
     * Counts broadcasts received since listen() registered the receiver.
     */
    private final AtomicInteger broadcasts = new AtomicInteger();

    /**
     * A null module id syncs every module; any other id syncs only that module.
     */
    private void sync(Long moduleId) {
        // The count is taken before the sync starts, so a broadcast sent quickly is still counted
        // as this sync's one.
        int before = broadcasts.get();
        if (moduleId == null) {
            app.syncService.syncAll(true);
        } else {
            app.syncService.syncModule(moduleId, true);
        }
        // The running count is already 1 when the call returns, so the sync is registered as
        // running before its work finishes.
        assertEquals(1, app.getRunningSyncCount());
        waitUntil(() -> broadcasts.get() == before + 1);
        assertEquals(0, app.getRunningSyncCount());
    }

    private void listen() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(app.broadcastAction), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void moduleSyncStoresItemsOnceAndBroadcasts() {
        listen();
        sync(1L);
        List<FeedItem> items = app.database.getModuleFeedItems(1L, 100, 0);
        assertEquals(7, items.size());
        // Syncing the same module again fetches the same feeds but must leave the count at 7, so
        // items already stored are not added twice.
        sync(1L);
        assertEquals(7, app.database.getModuleFeedItems(1L, 100, 0).size());
        // newest first, the undated item dated when first seen; titles trimmed; images from a
        // description's img and from an image enclosure
        assertEquals("Manga sales report", items.get(0).getTitle());
        // The list checked here is from the first sync, read before the second one ran.
        assertEquals("Director interview", items.get(1).getTitle());
        assertEquals("Spring season line-up announced", items.get(2).getTitle());
        String base = app.settings.getServerUrl();
        for (FeedItem item : items) {
            // Image links must be absolute, built on the server URL the base class set.
            if (item.getGuid().equals("anime-rss-1")) {
                assertEquals(base + "/images/spring.png", item.getImageLink());
            } else if (item.getGuid().equals("urn:anime:atom:2")) {
                assertEquals(base + "/images/cast.png", item.getImageLink());
            }
        }
    }

    @Test
    public void syncAllFetchesEverySubscribedModule() {
        listen();
        // Module 3 is unsubscribed first, so syncAll is expected to skip it; the total is written
        // as module 1's seven items plus three more.
        app.database.setModuleSubscribed(3L, false);
        sync(null);
        assertEquals(7 + 3, app.database.getAllFeedItems(1000, 0).size());
    }
}
