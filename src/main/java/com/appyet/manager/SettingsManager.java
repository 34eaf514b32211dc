package com.appyet.manager;

import com.appyet.context.ApplicationContext;

// SKELETON: to be implemented
public class SettingsManager {
    public SettingsManager(ApplicationContext context) { }
    public void load() { }
    public int getSortOrder() { return 0; }
    public void setSortOrder(int sortOrder) { }
    public boolean isHideRead() { return false; }
    public void setHideRead(boolean hideRead) { }
    public boolean isUnreadOnStar() { return false; }
    public boolean isConfirmMarkAllRead() { return false; }
    public String getDefaultLayout() { return "LIST"; }
    public String getServerUrl() { return null; }
    public void setServerUrl(String url) { }
    /** A link starting with "/" is resolved against getServerUrl(); others are returned as they are. */
    public String resolveUrl(String link) { return link; }
}
