/*
 * Follows a download from AudioCacheService's DOWNLOAD command through the FileDownloader service
 * it starts. It covers a full download with progress notification and autoplay, refusals for a
 * non-audio answer, an HTTP error and no network, and a downloader destroyed before it handles its
 * intent. Each test checks the recorded broadcasts, the cache entry and the file on disk.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import static com.lanmerix.Shatunovmp3.qoshiqlar.Host.CACHE;
import static com.lanmerix.Shatunovmp3.qoshiqlar.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private AudioCacheService service;

    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        service = Host.bindAudioCache();
        broadcasts = Host.record(CACHE + "broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR");
        service.setCurrentFile("cache.dat", false);
        Host.runStartedServices();
    }

    @Test
    public void aTrackIsDownloadedIntoTheCache() throws Exception {
        byte[] audio = new byte[100000];
        // A fixed seed keeps the 100000 random bytes the same on every run, so the saved file can
        // be compared byte for byte.
        new Random(1).nextBytes(audio);
        String url = Host.serve("/song.mp3", 200, "audio/mpeg", audio);
        NotificationManager notifications =
                (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each PROGRESS broadcast snapshots the download notification, so the test can
                // check what it showed while the download ran.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        Intent play = new Intent("test.PLAY");
        // AUTOPLAY with its PendingIntent should fire test.PLAY once the file is saved.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(Host.app(), 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Host.runStartedServices();

        assertEquals("audio/*", Host.accept);
        assertNotNull(Host.last(broadcasts, "DOWNLOADING"));
        String path = Host.last(broadcasts, "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The first progress notification's text is the downloaded file's name.
        assertEquals(new File(path).getName(), progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals("test.PLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URL still returns true, but it answers ALREADY_IN_CACHE
        // with the same path instead of downloading again.
        assertTrue(service.downloadItem(url));
        Host.runStartedServices();
        assertEquals(path, Host.last(broadcasts, "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // By the end the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsSayWhyAndLeaveNothing() throws Exception {
        // A charset parameter after text/html doesn't hide the type, and the answer is still
        // refused.
        String page = Host.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        service.downloadItem(page);
        Host.runStartedServices();
        Intent error = Host.last(broadcasts, "ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isCached(page));
        // Nothing is left at the path the cache map would give that URL.
        assertFalse(new File(service.cacheMap.createPath(page)).exists());

        String missing = Host.serve("/missing.mp3", 404, "text/plain", "gone".getBytes());
        service.downloadItem(missing);
        Host.runStartedServices();
        assertTrue(Host.last(broadcasts, "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // An HTTP 404 is an error too: its code appears in the message and the item's status is
        // set to ERROR.
        assertEquals(CacheItem.DownloadStatus.ERROR, service.getItem(missing).status);

        // With no active network info, NetworkChecker.isConnected answers false.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // downloadItem then refuses at once: it returns false, starts no service and has left the
        // foreground.
        assertFalse(service.downloadItem(Host.serve("/song.mp3", 200, "audio/mpeg", new byte[10])));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloaderStoppedMidwayIsCancelled() throws Exception {
        String url = Host.serve("/long.mp3", 200, "audio/mpeg", new byte[50000]);
        service.downloadItem(url);
        Intent start = shadowOf(Host.app()).getNextStartedService();
        // The downloader is destroyed before its intent is handled, so the download runs on a
        // stopped service.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().destroy().get();
        downloader.onHandleIntent(start);
        Host.idle();
        assertEquals(CacheItem.DownloadStatus.CANCELLED, service.getItem(url).status);
        // The partial file at the item's path is removed as well.
        assertFalse(new File(service.getFilePath(url)).exists());
    }
}
