/*
 * Mutable cache state of one track, written by AudioCacheMap; a new item has an empty path, status
 * READY, is not pinned and has progress 0.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

/**
 * The cache state of one track
 */
public class CacheItem {
    public enum DownloadStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // Path of the cached file, or "" if none
    String path = "";

    DownloadStatus status = DownloadStatus.READY;

    // Set once the file has been downloaded whole, until it is deleted
    boolean pinned;

    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
