/*
 * Exercises AudioCacheService through direct onStartCommand calls and the helper services it
 * starts. It covers saving and reloading the cache map, deleting a cached track, a download
 * finished for another cache file, and merging in an older file. setUp binds the service, records
 * its broadcasts and makes cache.dat current; each test then runs queued services and checks the
 * recorded broadcasts and the map.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import static com.lanmerix.Shatunovmp3.qoshiqlar.Host.CACHE;
import static com.lanmerix.Shatunovmp3.qoshiqlar.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://music.test/a.mp3";

    private AudioCacheService service;

    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline, so any work the service hands to them is done before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Host.bindAudioCache();
        broadcasts = Host.record(CACHE + "broadcast.", "SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED",
                "STATUS_CHANGE");
        service.setCurrentFile("cache.dat", false);
        // Runs the services that setCurrentFile started, so every test begins after that first
        // load attempt.
        Host.runStartedServices();
    }

    private void command(String action, String name, String value) {
        // Builds the action and extra names from the shared prefixes and delivers the intent
        // straight to onStartCommand, with start id 1.
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + name, value), 0, 1);
    }

    private File cachedFile(AudioCacheMap map, String url) throws Exception {
        // A real empty file is made at the path the map would choose, so deletes can be checked on
        // disk; it is then registered and pinned in the map.
        File file = new File(map.createPath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setPath(url, file.getPath());
        map.setPinned(url, true);
        return file;
    }

    @Test
    public void saveThenLoadMergesTheFileWithTheMapInMemory() throws Exception {
        // the cache file does not exist yet
        assertNotNull(Host.last(broadcasts, "ERROR"));

        service.cacheMap.setPath(URL, "/music/a.mp3");
        service.setPinned(URL, true);
        service.setStatus(URL, CacheItem.DownloadStatus.DOWNLOADED);
        Host.idle();
        // Setting a status broadcasts STATUS_CHANGE carrying the status's name.
        assertEquals("DOWNLOADED", Host.last(broadcasts, "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        AudioCacheMap saved = service.cacheMap;

        // An empty filename stands for the current file, as the SAVED and LOADED broadcasts naming
        // cache.dat show.
        command("SAVE_CACHE", "FILENAME", "");
        command("LOAD_CACHE", "FILENAME", "");
        // the load waits for the save
        Intent saver = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        Host.runStartedServices();
        assertEquals("cache.dat", Host.last(broadcasts, "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("cache.dat", Host.last(broadcasts, "LOADED").getStringExtra(EXTRA + "FILENAME"));

        service.setProgress("http://music.test/b.mp3", 40);
        command("LOAD_CACHE", "FILENAME", "cache.dat");
        Host.runStartedServices();
        // The load replaces the map object but merges: an entry set in memory after the save, like
        // b's progress of 40, survives it.
        assertNotSame(saved, service.cacheMap);
        assertTrue(service.isCached(URL));
        assertEquals("/music/a.mp3", service.getFilePath(URL));
        assertEquals(40, service.getItem("http://music.test/b.mp3").progress);
        assertFalse(service.isLoaded("http://music.test/c.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cachedFile(service.cacheMap, URL);
        command("DELETE", "FROM_URI", URL);
        Host.idle();
        assertFalse(file.exists());
        assertEquals(URL, Host.last(broadcasts, "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(URL));
        // A second delete has nothing left to remove and returns false.
        assertFalse(service.deleteItem(URL));
    }

    @Test
    public void aDownloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // Sends the downloader's broadcast for a download that belongs to other.dat rather than to
        // the current file.
        android.support.v4.content.LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
                new Intent("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat")
                        .putExtra(EXTRA + "FROM_URI", URL)
                        .putExtra(EXTRA + "TO_PATH", "/music/a.mp3")
                        .putExtra(EXTRA + "AUTOPLAY", true)
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Host.runStartedServices();
        assertEquals("/music/a.mp3", Host.last(broadcasts, "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent is sent, which shows up here as the test.PLAY broadcast.
        assertEquals("test.PLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        AudioCacheMap other = AudioCacheMap.read(Host.app(), "other.dat");
        assertTrue(other.isCached(URL));
        assertEquals("/music/a.mp3", other.getPath(URL));
        // The map for cache.dat is left alone; only other.dat, read back from storage, gains the
        // entry.
        assertFalse(service.isLoaded(URL));
    }

    @Test
    public void mergeAndDeleteTakesTheOtherFilesMap() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        File kept = cachedFile(other, URL);
        other.write(Host.app(), "old.dat");
        // the same track, downloaded but not whole, to another file
        File dropped = new File(kept.getParent(), "partial.mp3");
        dropped.createNewFile();
        service.cacheMap.setPath(URL, dropped.getPath());

        // With MERGE_AND_DELETE the loader is expected to merge old.dat into the current map and
        // then remove old.dat.
        Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.runStartedServices();
        assertEquals("old.dat", Host.last(broadcasts, "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URL));
        assertEquals(kept.getPath(), service.getFilePath(URL));
        assertTrue(kept.exists());
        // The pinned entry from old.dat wins over the in-memory path, and the losing partial file
        // is deleted from disk.
        assertFalse(dropped.exists());
        // The DELETED broadcast carries only the file's name in TO_PATH.
        assertEquals("partial.mp3", Host.last(broadcasts, "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(Host.app().getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.isNotFound(Host.app(), "old.dat"));
        // Reference comparison: after the merge, the service's map is still the one registered for
        // cache.dat.
        assertTrue(AudioCacheService.getCacheMap("cache.dat") == service.cacheMap);
    }
}
