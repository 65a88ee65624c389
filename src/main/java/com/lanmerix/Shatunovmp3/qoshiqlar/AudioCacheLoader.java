/*
 * Runs on the IntentService worker thread, one request at a time. The map becomes visible to the
 * service only through putCacheMap, and every outcome is reported as a local broadcast whose
 * action ends in the result.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND, ERROR or, when stopped meanwhile, CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);
            // Checked after the read, so a map that finishes reading while the service is being
            // stopped is not registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException fnfEx) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME", filename);
        // Echoed from the request, false by default, for whoever handles the reply.
        reply.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
