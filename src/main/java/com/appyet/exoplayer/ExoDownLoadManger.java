package com.appyet.exoplayer;

import android.content.Context;

// SKELETON: to be implemented
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    public static void init(Context context) { single = new ExoDownLoadManger(); }
    public static ExoDownLoadManger getSingle() { return single; }
    public DownloadTracker getExoDownloadTracker() { return new DownloadTracker(); }
}
