package com.appyet.exoplayer;

import android.net.Uri;
import androidx.fragment.app.FragmentManager;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import java.util.HashMap;

// SKELETON: to be implemented
public class DownloadTracker {
    public Download getDownload(String url) { return null; }
    public HashMap<Uri, Download> getDownloads() { return new HashMap<>(); }
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) { }
}
