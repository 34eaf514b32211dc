package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;

/**
 * The user's settings, kept in SharedPreferences. ServerUrl is the base address of the feed,
 * media and forum server; the configuration's ServerUrl is its default.
 */
public class SettingsManager {
    private final ApplicationContext context;
    private final SharedPreferences preferences;
    private int sortOrder;
    private boolean hideRead;
    private boolean unreadOnStar;
    private boolean confirmMarkAllRead;
    private String defaultLayout;

    public SettingsManager(ApplicationContext context) {
        this.context = context;
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        load();
    }

    public void load() {
        sortOrder = preferences.getInt("SortOrder", 0);
        hideRead = preferences.getBoolean("HideRead", false);
        unreadOnStar = preferences.getBoolean("UnreadOnStar", false);
        confirmMarkAllRead = preferences.getBoolean("ConfirmMarkAllRead", true);
        defaultLayout = preferences.getString("DefaultLayout", context.metadata.MetadataSetting.DefaultLayout);
    }

    /**
     * 0 lists the newest items first, 1 the oldest (sortarticleby_entries).
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        preferences.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        preferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isUnreadOnStar() {
        return unreadOnStar;
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public String getServerUrl() {
        return preferences.getString("ServerUrl", context.metadata.MetadataSetting.ServerUrl);
    }

    public void setServerUrl(String url) {
        preferences.edit().putString("ServerUrl", url).apply();
    }

    /**
     * A link starting with "/" is on the server that getServerUrl names; other links are whole.
     */
    public String resolveUrl(String link) {
        return link != null && link.startsWith("/") ? getServerUrl() + link : link;
    }
}
