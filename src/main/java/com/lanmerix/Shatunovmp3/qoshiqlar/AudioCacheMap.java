/*
 * Holds a CacheItem per track URL and is the in-memory copy of one cache file. read builds it from
 * the file, write stores it, and merge folds another map into it, deleting files that only a
 * dropped item names. The setters create items on demand, setStatus reports to statusListener, and
 * createPath derives a stable file name per URL under files/audio.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map of one cache file: a track's URL to its cached file and download state. The
 * loader, saver and updater read and write it off the main thread, so the items are kept in a
 * concurrent map.
 */
public class AudioCacheMap {
    interface CacheDeleteCallback {
        void onDelete(String fullPath, String relativePath, boolean success);
    }

    /**
     * A shared instance with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The application's context, handed over by AudioCacheService.onCreate
    static Context context;

    AudioCacheApi.StatusListener statusListener;

    CacheDeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean hasItem(String uri) {
        // ConcurrentHashMap rejects a null key, so the null test keeps containsKey from throwing;
        // every getter below goes through this check.
        return uri != null && items.containsKey(uri);
    }

    /**
     * A track is cached from the end of its download until its file is deleted
     */
    boolean isCached(String uri) {
        return hasItem(uri) && items.get(uri).pinned;
    }

    String getPath(String uri) {
        // An unknown URL gives an empty path here and a new default item from getItem, never null.
        return hasItem(uri) ? items.get(uri).path : "";
    }

    CacheItem getItem(String uri) {
        return hasItem(uri) ? items.get(uri) : CacheItem.empty();
    }

    // The setters add an item for an unknown URL
    private CacheItem item(String uri) {
        // computeIfAbsent creates and inserts the item atomically, so concurrent setters on a new
        // URL share one item.
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    void setPath(String uri, String path) {
        item(uri).path = path;
    }

    void setStatus(String uri, CacheItem.DownloadStatus status) {
        item(uri).status = status;
        // Only status changes are reported; path, pinned and progress changes are silent.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * @return Path of the file that the track at uri is cached in, the same for the same uri
     */
    String createPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // nameUUIDFromBytes gives a name-based UUID of the URL's UTF-8 bytes, so the same URL
        // always maps to the same file name.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        // A URL ending in /song.mp3 gives the UUID plus .mp3, and a URL with no extension gives
        // the bare UUID.
        return new File(getDirectory(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    String getDirectory() {
        // Depends on the static context, so AudioCacheService.onCreate must have run first.
        return new File(context.getFilesDir(), "audio").getPath();
    }

    /**
     * Takes the items of other. Of a URL held by both, the cached item is kept, this map's when
     * both or neither are; an existing file that the dropped item alone names is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Example: if mine is unpinned at path A and theirs is pinned at B, theirs is kept and
            // A is deleted if it exists. If both are pinned, mine is kept and B is deleted.
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.pinned && !mine.pinned) {
                items.put(entry.getKey(), theirs);
                deleteDropped(mine, theirs);
            } else {
                deleteDropped(theirs, mine);
            }
        }
    }

    private void deleteDropped(CacheItem dropped, CacheItem kept) {
        File file = new File(dropped.path);
        // An empty path, or one shared with the kept item, is never deleted, so a file still in
        // use survives.
        if (dropped.path.length() > 0 && !dropped.path.equals(kept.path) && file.exists()) {
            boolean success = file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDelete(file.getAbsolutePath(), file.getName(), success);
            }
        }
    }

    /**
     * Reads a cache file of the application's storage. Its items are READY, as no download runs.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in =
                     new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Fields are read in the order write writes them: a count, then for each item its URL,
            // path, pinned and progress. Status is not stored, so it stays READY; a count of zero
            // or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        }
        return map;
    }

    void write(Context context, String filename) throws IOException {
        // Copied first, so the count written matches the entries written even if other threads
        // change items meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().pinned);
                out.writeInt(entry.getValue().progress);
            }
        }
    }
}
