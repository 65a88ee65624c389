/*
 * Downloads a playlist over HTTP on AsyncTask's background thread and parses the UTF-8 body with
 * RemotePlaylist. The playlist or a failure reason then goes to the listener on the main thread.
 * doInBackground stores url and reason in fields that onPostExecute reads afterwards, so a run
 * that isn't cancelled ends in exactly one listener call.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a remote M3U or PLS playlist off the main thread and answers its listener on the main
 * thread
 */
class PlaylistFetcher extends AsyncTask<String, Void, RemotePlaylist> {
    /**
     * These are the negative reasons passed to onLoadError; every path in doInBackground that
     * returns null sets one of them.
     */
    static final int ERROR_CONNECTION = -1;
    static final int ERROR_NO_ENTRIES = -2;
    static final int ERROR_HTTP_STATUS = -3;

    interface Listener {
        void onPlaylistLoaded(RemotePlaylist playlist);

        void onLoadError(String url, int reason);
    }

    private final Listener listener;

    private String url;

    private int reason;

    PlaylistFetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected RemotePlaylist doInBackground(String... urls) {
        // Only the first URL given to execute is fetched.
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Integer division lets only codes 200 to 299 through. A 404 gives 4, and -1 (no
                // valid HTTP response) gives 0; both become ERROR_HTTP_STATUS.
                if (connection.getResponseCode() / 100 != 2) {
                    reason = ERROR_HTTP_STATUS;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, count);
                    }
                }
                RemotePlaylist playlist = new RemotePlaylist(new String(body.toByteArray(), StandardCharsets.UTF_8));
                // A body holding only comments or blank lines parses to no entries and counts as a
                // failure.
                if (playlist.entries.isEmpty()) {
                    reason = ERROR_NO_ENTRIES;
                    return null;
                }
                return playlist;
            } finally {
                // This runs on every return path, including the early returns for a bad status and
                // an empty list.
                connection.disconnect();
            }
        } catch (IOException ioEx) {
            // A malformed URL is an IOException too, so it also maps to ERROR_CONNECTION.
            reason = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(RemotePlaylist playlist) {
        if (playlist != null) {
            listener.onPlaylistLoaded(playlist);
        } else {
            listener.onLoadError(url, reason);
        }
    }
}
