/*
 * Drives the Audio519660 activity under Robolectric. It covers the playlist the activity builds or
 * loads at start, a tap that downloads a track or a remote playlist's first entry, and a long
 * press that looks up a track's tags. Each test writes the playlist file itself with
 * Playlist.Expander and Playlist.Loader.save, starts the app through Host, and then checks list
 * rows, dialogs, toasts and activity fields.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio519660Test {
    @Before
    public void setUp() {
        // Runs every AsyncTask inline, so fetches and tag lookups finish within the call that
        // starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the static current playlist so each start reads or rebuilds it rather than
        // reusing one from an earlier test.
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void savePlaylist(String... urls) throws Exception {
        // One array feeds all four fields, so each track's title, description and type equal its
        // URL.
        Playlist playlist = new Playlist.Expander("test", "Test").expand(urls, urls, urls, urls).toPlaylist();
        try (DataOutputStream out = new DataOutputStream(Host.app().openFileOutput(Audio519660.PLAYLIST_FILE, 0))) {
            new Playlist.Loader(playlist).save(out);
        }
    }

    private static String row(Audio519660 activity, int position) {
        ListView list = activity.findViewById(R.id.tracks);
        // The row is built straight from the adapter, and the tests read the download state from
        // the end of its text.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static void press(Audio519660 activity, int position, boolean longPress) {
        ListView list = activity.findViewById(R.id.tracks);
        if (longPress) {
            // Long clicks are passed straight to the list's listener, with the position as the id.
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        } else {
            list.performItemClick(null, position, position);
        }
        Host.idle();
    }

    @Test
    public void theFirstStartExpandsAndSavesTheTracksALaterOneLoadsThem() throws Exception {
        String[] titles = Host.app().getResources().getStringArray(R.array.track_titles);
        Audio519660 first = Host.startApp();
        assertEquals(titles.length, ((ListView) first.findViewById(R.id.tracks)).getCount());
        assertTrue(row(first, 0).startsWith(titles[0]));
        // The first start finds no file, so it expands the resource arrays and saves them, ending
        // at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio519660_PlaylistManager.readStatus(Host.app()));

        // Dropping the playlist again makes the second start read the saved file, which is
        // reported as FRESH.
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        Audio519660 later = Host.startApp();
        assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(Host.app()));
        assertEquals(titles.length, ((ListView) later.findViewById(R.id.tracks)).getCount());
        assertTrue(row(later, 2).startsWith(titles[2]));
    }

    @Test
    public void aTapDownloadsTheTrackAndTheRowFollows() throws Exception {
        String song = Host.serve("/tap.mp3", 200, "audio/mpeg", new byte[3000]);
        String page = Host.serve("/page.mp3", 200, "text/html", "<html></html>".getBytes());
        savePlaylist(song, page);
        Audio519660 activity = Host.startApp();

        press(activity, 0, false);
        // Right after the tap the download is only queued; it runs when the started services are
        // run.
        assertTrue(row(activity, 0).endsWith("Queued"));
        Host.runStartedServices();
        assertTrue(activity.audioCache.isCached(song));
        assertTrue(row(activity, 0).endsWith(activity.getString(R.string.state_cached)));

        press(activity, 1, false);
        Host.runStartedServices();
        // A text/html answer is refused, and the toast names the content type.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
        assertTrue(row(activity, 1).endsWith("Download failed"));
    }

    @Test
    public void aRemotePlaylistsFirstEntryIsDownloaded() throws Exception {
        String song = Host.serve("/entry.mp3", 200, "audio/mpeg", new byte[3000]);
        // Both comment lines are skipped by RemotePlaylist, so the song URL is the only entry.
        String m3u = Host.serve("/radio.m3u", 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Radio\n" + song).getBytes());
        String missing = Host.serve("/gone.pls", 404, "text/plain", "gone".getBytes());
        savePlaylist(m3u, missing);
        Audio519660 activity = Host.startApp();

        press(activity, 0, false);
        Host.runStartedServices();
        assertTrue(activity.audioCache.isCached(song));

        press(activity, 1, false);
        // The 404 playlist fails before any started service runs, and its row shows the failed
        // state.
        assertEquals(missing, activity.failedUrl);
        assertTrue(row(activity, 1).endsWith(activity.getString(R.string.state_failed)));
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        String[] urls = {"http://music.test/a.mp3", "http://music.test/b.mp3", "http://music.test/c.mp3"};
        // Tags are registered under the URL with an empty header map, the form TrackInfo.read uses
        // for sources that aren't file paths.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(urls[0], new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        // The third URL's lookup throws, which TrackInfo.read passes on as a RuntimeException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[2], new HashMap<>()),
                new IllegalArgumentException());
        savePlaylist(urls);
        Audio519660 activity = Host.startApp();

        press(activity, 0, true);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(info).getMessage().toString().contains("Artist: The Artist"));
        assertTrue(activity.infoReady);

        // no lookup for the track shown last; the others time out
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        press(activity, 0, true);
        assertSame(info, ShadowDialog.getLatestDialog());
        press(activity, 1, true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(activity.infoReady);
        // Advancing the main looper by the timeout ends the wait, and the same dialog is reused
        // with empty tags for the second URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio519660.INFO_TIMEOUT_MILLISECS));
        assertSame(info, ShadowDialog.getLatestDialog());
        assertEquals(urls[1], activity.infoUrl);
        assertTrue(shadowOf(info).getMessage().toString().contains("Artist: \n"));

        // Inline execution is restored so the third lookup runs and fails at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        press(activity, 2, true);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
