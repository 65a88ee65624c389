/*
 * Each request is handled on the IntentService worker thread. The map is taken from
 * AudioCacheService when the request is handled, so the file receives the state at that moment,
 * not at request time.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file to that file and answers
 * SAVED, ERROR or, when stopped before, CANCELLED. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Takes a service started with startForegroundService to the foreground, as it must
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_upload)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the foreground notification is up before the first request is
        // handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered for the file or when the write fails.
        String result = "ERROR";
        // Cancellation is checked only before writing; a write already under way finishes.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                result = "SAVED";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }

        Intent reply = new Intent("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
