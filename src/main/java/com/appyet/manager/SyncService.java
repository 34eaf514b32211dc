package com.appyet.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.article.feed.parser.AtomFetcher;
import app.article.feed.parser.FeedFetcher;
import app.article.feed.parser.FetchResult;
import app.article.feed.parser.RdfFetcher;
import app.article.feed.parser.RssFetcher;
import app.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the feeds of a module, or of every subscribed module, on its own background thread
 * (one sync after another), stores their new items and broadcasts appContext.broadcastAction on
 * the main thread when a sync is done. The running count holds the syncs asked for and not done.
 */
public class SyncService {
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger runningCount = new AtomicInteger();

    public SyncService(ApplicationContext context) {
        appContext = context;
    }

    public void syncModule(Long moduleId, boolean manual) {
        sync(moduleId, manual);
    }

    public void syncAll(boolean manual) {
        sync(null, manual);
    }

    public int getRunningCount() {
        return runningCount.get();
    }

    /**
     * Syncs the feeds of the given module, or with null those of every subscribed module.
     */
    private void sync(Long moduleId, boolean manual) {
        runningCount.incrementAndGet();
        executor.execute(() -> {
            try {
                Set<Long> moduleIds = new HashSet<>();
                if (moduleId != null) {
                    moduleIds.add(moduleId);
                } else {
                    for (Module module : appContext.database.getModules()) {
                        if (module.getIsSubscribed()) {
                            moduleIds.add(module.getModuleId());
                        }
                    }
                }
                for (Feed feed : appContext.database.getFeeds()) {
                    if (moduleIds.contains(feed.getModuleId())) {
                        syncFeed(feed, manual);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                runningCount.decrementAndGet();
                mainHandler.post(() -> appContext.sendBroadcast(new Intent(appContext.broadcastAction).setPackage(appContext.getPackageName())));
            }
        });
    }

    private void syncFeed(Feed feed, boolean manual) {
        FeedFetcher fetcher;
        if (feed.getFeedType() == Feed.FeedTypeEnum.ATOM) {
            fetcher = new AtomFetcher(appContext);
        } else if (feed.getFeedType() == Feed.FeedTypeEnum.RDF) {
            fetcher = new RdfFetcher(appContext);
        } else {
            fetcher = new RssFetcher(appContext);
        }
        FetchResult result = fetcher.fetch(feed);
        if (result.getStatus() != FetchResult.FetchStatus.Success) {
            return;
        }
        List<FeedItem> items = result.getFeed().getFeedItems();
        for (FeedItem item : items) {
            prepareFeedItem(feed, item);
        }
        processFeedItems(items, manual);
        appContext.database.addFeedItems(feed, items);
    }

    /**
     * Ties the item to its feed and fills what the list shows: the title trimmed, the time it was
     * first seen when it has no date, and an image from an image enclosure or else from the first
     * img of its description.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getTitle() != null) {
            item.setTitle(item.getTitle().trim());
        }
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
        if (item.getImageLink() == null) {
            if (item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
                item.setImageLink(item.getEnclosureLink());
            } else if (item.getDescription() != null) {
                Matcher matcher = IMG_SRC.matcher(item.getDescription());
                if (matcher.find()) {
                    item.setImageLink(matcher.group(1));
                }
            }
        }
    }

    /**
     * Orders the items as the lists show them: newest first, or oldest first when the sort order
     * setting says so.
     */
    public void processFeedItems(List<FeedItem> items, boolean manual) {
        Comparator<FeedItem> byDate = Comparator.comparing(FeedItem::getPubDate);
        Collections.sort(items, appContext.settings.getSortOrder() == 1 ? byDate : byDate.reversed());
    }
}
