package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowHideRead;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowSwitchLayout;
    /**
     * 1 puts search in the menu, 2 shows the search text in the app bar.
     */
    public int SearchMode;
    public boolean IsDarkTheme;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public String DefaultLayout;
    /**
     * The base address of the feed, media and forum server, until the ServerUrl setting is set.
     */
    public String ServerUrl;
}
