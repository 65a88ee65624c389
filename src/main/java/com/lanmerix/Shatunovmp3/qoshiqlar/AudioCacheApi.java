/*
 * The calls clients make on the audio cache service, each keyed by a track URL or file name. The
 * activity uses isCached, getItem, getFilePath and downloadItem.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.app.PendingIntent;

/**
 * What clients of the audio cache service call, each for a track's URL
 */
public interface AudioCacheApi {
    /**
     * Receives each status that setStatus puts on a cache map.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.DownloadStatus status);
    }

    boolean isCached(String fileUri);

    boolean isLoaded(String fileUri);

    String getFilePath(String fileUri);

    CacheItem getItem(String fileUri);

    boolean deleteItem(String fileUri);

    boolean downloadItem(String fromUrl);

    boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setStatus(String filename, CacheItem.DownloadStatus status);

    void setPinned(String filename, boolean pinned);

    void setProgress(String filename, int progress);
}
