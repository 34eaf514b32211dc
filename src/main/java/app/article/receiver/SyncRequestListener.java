package app.article.receiver;

import android.content.Intent;

/**
 * Told when a sync has finished, through DownloadReceiver.
 */
public interface SyncRequestListener {
    void onBroadcastReceived(Intent intent);
}
