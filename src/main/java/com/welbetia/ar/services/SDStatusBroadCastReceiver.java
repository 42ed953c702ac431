package com.welbetia.ar.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the SD card is mounted, unmounted, removed or ejected.
 */
public class SDStatusBroadCastReceiver extends BroadcastReceiver {

    /**
     * The receiver the app registers itself; the copies the system creates from the manifest stay
     * silent once it exists, so each listener hears an event once.
     */
    public static SDStatusBroadCastReceiver instance;
    public static final List<StorageStateListener> listeners = new CopyOnWriteArrayList<>();

    public interface StorageStateListener {
        void onMediaStateChanged(String action);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (instance != null && instance != this) {
            return;
        }
        for (StorageStateListener listener : listeners) {
            listener.onMediaStateChanged(intent.getAction());
        }
    }
}
