/*
 * Passes each received intent unchanged to the one listener fixed at construction. The receiver
 * reads nothing from the intent itself; the listener decides what it means.
 */
package app.article.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for ApplicationContext.broadcastAction; hands each broadcast to its listener.
 */
public class DownloadReceiver extends BroadcastReceiver {
    private final SyncRequestListener listener;

    public DownloadReceiver(SyncRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived(intent);
    }
}
