package com.welbetia.ar.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the SD card is mounted, unmounted, removed or ejected; the manifest
 * registers it for those media actions.
 */
public class SDStatusBroadCastReceiver extends BroadcastReceiver {

    public static SDStatusBroadCastReceiver instance;
    public static final List<StorageStateListener> listeners = new CopyOnWriteArrayList<>();

    public interface StorageStateListener {
        void onMediaStateChanged(String action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (StorageStateListener listener : listeners) {
            listener.onMediaStateChanged(intent.getAction());
        }
    }
}
