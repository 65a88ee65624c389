/*
 * Binds to AudioCacheService for the cache, listens on LocalBroadcastManager for playlist and
 * cache events, and starts the playlist load, so the list is filled by the receiver rather than
 * directly. Each broadcast does one of three things: it refills the adapter from the playlist
 * manager's current playlist, starts a first-run expansion, or just redraws the rows so their
 * cache state text is current. Taps go to the cache service, first through a remote playlist fetch
 * for .m3u and .pls URLs. Long presses run one tag lookup at a time, raced against a timeout, and
 * publish through the shared info fields into managed dialogs 2 (tags) and 3 (progress).
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The launcher: lists the playlist's tracks with their cache state. A tap downloads a track into
 * the audio cache, a long press shows its tags.
 */
public class Audio519660 extends Activity {
    /**
     * Name of the saved playlist in the app's storage. It is used both for the load at start and
     * as the FILENAME of a first-run expansion.
     */
    static final String PLAYLIST_FILE = "playlist.dat";

    /**
     * Cache file the bound service is pointed at in onServiceConnected.
     */
    static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * Id given to the playlist built on first run.
     */
    static final String PLAYLIST_ID = "audio519660";

    /**
     * How long a tag lookup may run before InfoTimeout shows dialog 2 with only the title and URL.
     */
    static final long INFO_TIMEOUT_MILLISECS = 15000;

    /**
     * Prefix of the extra keys sent with the expand action; each key is this prefix plus a suffix
     * such as FILENAME.
     */
    private static final String PLAYLIST_EXTRA = "com.lanmerix.Shatunovmp3.qoshiqlar.PlaylistManager.extra.";

    // URL of a remote playlist that could not be fetched
    String failedUrl;

    // The track info shown in dialog 2; infoReady is false while a lookup runs
    boolean infoReady;
    /**
     * The info fields are written only on the main thread, by InfoCallback and InfoTimeout, and
     * read by infoText().
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    /**
     * Together with infoReady, a long press on this same URL reopens dialog 2 without a new
     * lookup.
     */
    String infoUrl = "";

    /**
     * Null until the service connects and again after it disconnects; cacheState shows no state
     * while it is null.
     */
    AudioCacheApi audioCache;

    /**
     * Main-thread handler for the lookup timeout and the failure toast.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ArrayAdapter<AudioItem> tracks;

    /**
     * Kept so that updateInfo can change the message of the managed dialog, which onCreateDialog
     * builds only once for id 2.
     */
    private AlertDialog infoDialog;

    private Runnable infoTimeout;

    // The running track info lookup; a result of another is dropped
    private AsyncTask<String, Void, TrackInfo> infoLookup;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is pointed at AUDIO_CACHE_FILE before the field is set, then the rows
            // are redrawn so they switch from an empty state to the real cache state.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            service.setCurrentFile(AUDIO_CACHE_FILE, true);
            audioCache = service;
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows show no cache state until the service connects again.
            audioCache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the text after the last dot picks the case, so an action ending in
            // ".broadcast.ERROR" and a playlist event share one switch.
            switch (action.substring(action.lastIndexOf('.') + 1)) {
                case "PLAYLIST_NOT_LOADED":
                    // The load found no saved playlist, so one is built from resources.
                    expandPlaylist();
                    break;
                case "PLAYLIST_LOADED":
                case "PLAYLIST_EXPANDED":
                    // The adapter is cleared before adding, so a repeated load or expand event
                    // does not list the tracks twice.
                    tracks.clear();
                    tracks.addAll(Audio519660_PlaylistManager.getCurrentPlaylist().tracks);
                    break;
                case "ERROR":
                    String message = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Toast.makeText(Audio519660.this, message, Toast.LENGTH_LONG).show();
                    }
                    // fall through
                default:
                    // Every cache event, including ERROR after its toast, only redraws the rows.
                    refreshControls();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio519660);

        // getView replaces the row text with the title and cache state, so notifyDataSetChanged is
        // enough to show a state change.
        tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                row.setText(getString(R.string.track_row, item.title, cacheState(item)));
                return row;
            }
        };
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener((parent, view, position, id) -> onTrackClick(tracks.getItem(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showInfo(tracks.getItem(position));
            return true;
        });

        IntentFilter filter = new IntentFilter();
        // Actions are built from the same prefixes the senders use; an event whose prefix differs
        // never reaches the receiver.
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(Audio519660_PlaylistManager.getActionPrefix() + "broadcast." + event);
        }
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                "DELETED", "LOADED", "ERROR"}) {
            filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started below, so the load's reply broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Binding is asynchronous; audioCache stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audio519660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Removes a pending timeout so it cannot touch this activity after it is destroyed; a
        // running lookup's result is then dropped by the identity check.
        stopInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * First run: makes the playlist from the track resource arrays and saves it
     */
    private void expandPlaylist() {
        // The current playlist is set before the expand request is sent.
        Audio519660_PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander(PLAYLIST_ID, getString(R.string.app_name)).toPlaylist());
        Intent intent = new Intent(Audio519660_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio519660_PlaylistManager.class);
        // The four track arrays are passed by resource id.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private String cacheState(AudioItem item) {
        // A failed remote playlist URL takes precedence over any cache state.
        if (item.url.equals(failedUrl)) {
            return getString(R.string.state_failed);
        }
        if (audioCache == null) {
            return "";
        }
        if (audioCache.isCached(item.url)) {
            return getString(R.string.state_cached);
        }
        // The status ordinal indexes download_states, so that array needs one entry per
        // DownloadStatus in enum order: DOWNLOADING, ordinal 2, shows the third entry. An unknown
        // URL gets CacheItem.empty(), status READY, ordinal 0.
        return getResources().getStringArray(R.array.download_states)[audioCache.getItem(item.url).status.ordinal()];
    }

    void refreshControls() {
        // Only redraws the rows; getView recomputes each row's text through cacheState.
        tracks.notifyDataSetChanged();
    }

    /**
     * Downloads the track, or first fetches it if it is a remote playlist
     */
    private void onTrackClick(AudioItem item) {
        String path = String.valueOf(Uri.parse(item.url).getPath()).toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u") || path.endsWith(".pls")) {
            new PlaylistFetcher(new RemotePlaylistListener(this, item)) {
                @Override
                protected void onPostExecute(RemotePlaylist playlist) {
                    // The subclass redraws after the listener has run, so a failed URL recorded by
                    // onLoadError shows at once.
                    super.onPostExecute(playlist);
                    refreshControls();
                }
            }.execute(item.url);
        } else {
            audioCache.downloadItem(item.url);
        }
    }

    void onRemotePlaylistLoaded(AudioItem item, RemotePlaylist playlist) {
        // The item's URL is overwritten, so later taps, cache lookups and tag lookups use the
        // first entry instead of the playlist URL.
        item.url = playlist.entries.get(0);
        audioCache.downloadItem(item.url);
    }

    /**
     * Shows the tags of a track: at once if they are known, else after looking them up in the
     * cached file or else at the URL
     */
    private void showInfo(AudioItem item) {
        if (infoReady && item.url.equals(infoUrl)) {
            showDialog(2);
            return;
        }
        // Any earlier lookup is dropped first: its timeout is removed, and its result will fail
        // the identity check in onPostExecute.
        stopInfoLookup();
        infoReady = false;
        showDialog(3);
        TrackInfoCallback callback = new InfoCallback(this, item);
        infoLookup = new AsyncTask<String, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(String... sources) {
                try {
                    return TrackInfo.read(sources[0]);
                } catch (IOException | RuntimeException ex) {
                    // The exception is swallowed; failed makes onPostExecute show the failure
                    // toast instead of dialog 2.
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                // Drops a result that arrives after stopInfoLookup or after a newer lookup. For
                // example, a 20 s lookup loses to the 15 s timeout, which has already nulled
                // infoLookup.
                if (infoLookup != this) {
                    return;
                }
                if (failed) {
                    stopInfoLookup();
                    // Posted rather than run directly, so the dialog removal and the toast happen
                    // after this callback returns.
                    handler.post(new InfoFailure(Audio519660.this));
                } else {
                    callback.onTrackInfoLoaded(trackInfo);
                }
            }
        };
        infoTimeout = new InfoTimeout(this, item);
        // Armed before the task starts, so even a task that never returns ends in dialog 2.
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLISECS);
        // A cached track is read from its local file, otherwise from the URL itself.
        boolean cached = audioCache != null && audioCache.isCached(item.url);
        // THREAD_POOL_EXECUTOR lets the lookup run beside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        infoLookup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                cached ? audioCache.getFilePath(item.url) : item.url);
    }

    void stopInfoLookup() {
        handler.removeCallbacks(infoTimeout);
        // Nulling infoLookup is what makes a still running task's result be ignored.
        infoLookup = null;
    }

    void updateInfo() {
        // Null until dialog 2 is first created; that first showDialog(2) builds the dialog with
        // infoText() anyway.
        if (infoDialog != null) {
            infoDialog.setMessage(infoText());
        }
    }

    private String infoText() {
        return getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused by showDialog, which is why
        // updateInfo sets the message on infoDialog.
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText())
                    .setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        if (id == 3) {
            // The callbacks remove rather than dismiss dialog 3, so each lookup gets a newly built
            // progress dialog.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * These static nested classes reach the activity through an explicit field and write its
     * fields directly.
     */
    static final class RemotePlaylistListener implements PlaylistFetcher.Listener {
        final Audio519660 audio;
        final AudioItem item;

        RemotePlaylistListener(Audio519660 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onPlaylistLoaded(RemotePlaylist playlist) {
            audio.onRemotePlaylistLoaded(this.item, playlist);
        }

        @Override
        public void onLoadError(String url, int reason) {
            // Only an HTTP status or connection error records the failed URL. All other load errors
            // are ignored here.
            if(reason != PlaylistFetcher.ERROR_HTTP_STATUS && reason != PlaylistFetcher.ERROR_CONNECTION)
                return;

            audio.failedUrl = url;
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final Audio519660 audio;
        final AudioItem item;

        InfoCallback(Audio519660 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed and the lookup stopped before any info fields change. A null track
            // info still opens dialog 2, with only the title and URL filled.
            audio.removeDialog(3);
            audio.stopInfoLookup();
            audio.infoTitle = this.item.title;

            if(trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoGenre = trackInfo.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }

            audio.infoComment = "";
            audio.infoUrl = this.item.url;
            audio.updateInfo();
            // infoReady becomes true after updateInfo() and before refreshControls() and showDialog(2)
            // run.
            audio.infoReady = true;
            audio.refreshControls();
            audio.showDialog(2);
        }
    }

    static final class InfoTimeout implements Runnable {
        final Audio519660 audio;
        final AudioItem item;

        InfoTimeout(Audio519660 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            // Same fields as a null track info in the callback, except that refreshControls() runs
            // here before infoReady is set.
            audio.removeDialog(3);
            audio.stopInfoLookup();
            audio.refreshControls();
            audio.infoTitle = this.item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoUrl = this.item.url;
            audio.updateInfo();
            audio.infoReady = true;
            audio.showDialog(2);
        }
    }

    static final class InfoFailure implements Runnable {
        final Audio519660 audio;

        InfoFailure(Audio519660 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            // Only dialog 3 is closed and a long toast shown. The info fields and infoReady are left
            // untouched.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
