/*
 * Runs each request on the IntentService worker thread, using AudioCacheSaver.startForeground for
 * its notification. The reply echoes every extra of the request, so a receiver can match it to the
 * download that finished.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the map of the cache file AUDIO_CACHE_FILENAME (the
 * registered map, else the file's, else a new one) and writes that file. It answers SAVED, ERROR
 * or, when stopped before, CANCELLED, with the extras it was started with. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.KEY");
        // Stays CANCELLED when the service was stopped before this request was handled; nothing is
        // written then.
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                // A missing file is not an error: a new map is started, so the first downloaded
                // track creates the cache file.
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException fnfEx) {
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                cacheMap.setPath(key, intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.PATH"));
                cacheMap.setPinned(key, true);
                // Only a registered map can have a statusListener; a map just read or created here
                // notifies no one.
                cacheMap.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                cacheMap.write(this, filename);
                result = "SAVED";
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                result = "ERROR";
            }
        }

        Intent reply = new Intent("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
