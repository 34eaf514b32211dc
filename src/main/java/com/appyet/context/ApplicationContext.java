/*
 * Application object that builds every shared service once, at process start, and exposes them to
 * the screens through its public fields. Fresco is initialised first. Gson then parses
 * metadata.json from the assets. The settings, theme, database, sync, forum, credential, download
 * and media objects are created in a fixed order, and the database is seeded with the configured
 * modules and feeds. Two small helpers delegate to the sync service and to the image pipeline.
 */
package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ForumApi;
import app.core.data.model.ForumSession;
import app.util.ErrorLogger;

import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.CredentialManager;
import com.appyet.manager.DatabaseManager;
import com.appyet.manager.MediaManager;
import com.appyet.manager.MetadataStore;
import com.appyet.manager.SettingsManager;
import com.appyet.manager.SyncService;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.UiConfig;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The application: reads the configuration, creates every part the screens use and writes the
 * configured modules and feeds into the database.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public SettingsManager settings;
    public ThemeManager themeManager;
    public UiConfig uiConfig;
    public DatabaseManager database;
    public MetadataStore metadataStore;
    public SyncService syncService;
    public ForumApi forumManager;
    public ForumSession forumSession;
    public CredentialManager credentialManager;
    public MediaManager mediaManager;
    public Analytics analytics;
    public Analytics pageTracker;
    /**
     * A single pool, so lists that are given it can reuse item views among themselves.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * Bought with the in-app purchase that removes ads; there is no store here, so it stays false.
     */
    public boolean noAds = false;
    public Long playingFeedItemId;
    public int playingState;
    public String broadcastAction;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // If the asset is missing or malformed, the exception is only logged and metadata stays
        // null.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // A package named p gives the action p.SYNC_FINISHED, so the action is unique to this
        // app's package.
        broadcastAction = getPackageName() + ".SYNC_FINISHED";
        // Settings must exist before any item query, because DatabaseManager reads
        // context.settings for its hide read and sort order choices.
        settings = new SettingsManager(this);
        themeManager = new ThemeManager(this);
        uiConfig = new UiConfig(this);
        database = new DatabaseManager(this);
        database.importMetadata(metadata);
        metadataStore = new MetadataStore(this);
        syncService = new SyncService(this);
        credentialManager = new CredentialManager(this);
        forumManager = new ForumApi(this);
        forumSession = new ForumSession();
        ExoDownLoadManger.init(this);
        mediaManager = new MediaManager(this);
        analytics = new Analytics();
        // Both fields refer to the same Analytics object.
        pageTracker = analytics;
        recycledViewPool = new RecyclerView.RecycledViewPool();
    }

    public int getRunningSyncCount() {
        return syncService.getRunningCount();
    }

    public void clearCache() {
        // Only the memory caches are cleared; images cached on disk stay.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
