/*
 * Tests Audio519660_PlaylistManager by sending it intents with startService, running them to
 * completion through Host, and checking the broadcasts recorded since setUp, the current playlist
 * and the status it stores. Each test starts with a fresh receiver and a current playlist built
 * from an Expander, so a SAVE has something to write unless a test clears it first. Results are
 * read from the newest broadcast of each kind, so later steps in one test see their own outcome
 * rather than an earlier one's.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio519660_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.";

    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        broadcasts = Host.record(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("list", "Songs").toPlaylist());
    }

    /**
     * Addressed explicitly to the manager class, so runStartedServices creates it; the action is
     * PREFIX, then action., then the given name.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, Host.app(), Audio519660_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Returns only after the service has run and its broadcasts have been delivered.
     */
    private void handle(Intent intent) throws Exception {
        Host.app().startService(intent);
        Host.runStartedServices();
    }

    /**
     * Throws NullPointerException when no broadcast with that action was recorded, since last then
     * returns null.
     */
    private String status(String action) {
        return Host.last(broadcasts, action).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesAndALaterLoadReadsTheSameTracks() throws Exception {
        // SAVE_AFTER_EXPANDING makes one intent both build the playlist from the four resource
        // arrays and write it to list.dat.
        handle(intent("EXPAND", "list.dat")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = Audio519660_PlaylistManager.getCurrentPlaylist();
        String[] titles = Host.app().getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        assertNotNull(Host.last(broadcasts, "PLAYLIST_EXPANDED"));
        assertEquals("list.dat", Host.last(broadcasts, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio519660_PlaylistManager.readStatus(Host.app()));

        // Clearing the playlist means the one checked next can only come from the load.
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio519660_PlaylistManager.createLoadIntent(Host.app(), "list.dat"));
        Playlist loaded = Audio519660_PlaylistManager.getCurrentPlaylist();
        assertEquals("list", Host.last(broadcasts, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(loaded, AudioService.playlist);
        // After a load the stored status is FRESH, where the save above left SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(Host.app()));
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < loaded.tracks.size(); i++) {
            assertEquals(expanded.tracks.get(i).url, loaded.tracks.get(i).url);
            assertEquals(expanded.tracks.get(i).title, loaded.tracks.get(i).title);
            assertEquals(expanded.tracks.get(i).trackType, loaded.tracks.get(i).trackType);
        }
    }

    @Test
    public void missingStaleAndDamagedFilesAreNotLoaded() throws Exception {
        handle(intent("LOAD", "missing.dat"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        handle(intent("SAVE", "old.dat"));
        // The 5 ms pause makes the file at least 5 ms old when loaded, past the 1 ms maximum age,
        // so STALE is reported rather than a load.
        Thread.sleep(5);
        handle(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        // Mode 0 writes a private file that exists but that the loader rejects, giving
        // ERROR_LOADING instead of NOT_FOUND.
        try (FileOutputStream out = Host.app().openFileOutput("damaged.dat", 0)) {
            out.write(new byte[] {0x50, 0x4c, 0x53, 0x54, 1, 2});
        }
        handle(intent("LOAD", "damaged.dat"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        handle(intent("SAVE", "list.dat"));
        // The playlist set in setUp is saved without error.
        assertNotNull(Host.last(broadcasts, "PLAYLIST_SAVED"));

        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        handle(intent("SAVE", "list.dat"));
        assertEquals("ERROR_SAVING", status("ERROR"));
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        // Saving first makes list.dat exist, so the only reason for the load to fail is the
        // cancel.
        handle(intent("SAVE", "list.dat"));
        Audio519660_PlaylistManager manager =
                Robolectric.buildService(Audio519660_PlaylistManager.class).create().get();
        // Both calls run on this thread in this order, so the cancel has been received before the
        // load's work starts; idle then delivers the resulting broadcast.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("LOAD", "list.dat"));
        Host.idle();
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio519660_PlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // The status lives in shared preferences named by PREFIX without its last character;
        // commit writes synchronously, so the checks below read the value just put.
        Host.app().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio519660_PlaylistManager.isExpanding(Host.app()));
        assertTrue(Audio519660_PlaylistManager.isLoading(Host.app()));
        // EXPANDING counts as all three states, while LOADING below counts only as loading.
        assertTrue(Audio519660_PlaylistManager.isSaving(Host.app()));

        Host.app().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "LOADING").commit();
        assertTrue(Audio519660_PlaylistManager.isLoading(Host.app()));
        assertFalse(Audio519660_PlaylistManager.isSaving(Host.app()));
        assertFalse(Audio519660_PlaylistManager.isExpanding(Host.app()));
    }
}
