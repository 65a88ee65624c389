/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent either keeps an
 * existing file or calls download, which streams the HTTP body into the file while posting
 * throttled progress; onHandleIntent then turns the outcome into one final broadcast. Stopping the
 * service sets cancelled, which the copy loop checks before each read, so a stop ends the download
 * within one buffer.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR
 * or, when stopped meanwhile, CANCELLED. Each broadcast carries the extras the download was
 * started with. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    // Least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    private LocalBroadcastManager broadcaster;

    /**
     * Written by onDestroy on the main thread and read in the copy loop on the worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private Intent createBroadcast(Intent request, String event) {
        Intent intent = new Intent("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH"));

        // Without OVERWRITE an existing file is kept as the download
        if (file.exists() && !intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.OVERWRITE", false)) {
            // Nothing is fetched in this case, and no DOWNLOADING broadcast precedes this
            // DOWNLOADED.
            broadcaster.sendBroadcast(createBroadcast(intent, "DOWNLOADED"));
            return;
        }

        broadcaster.sendBroadcast(createBroadcast(intent, "DOWNLOADING"));
        String error;
        try {
            error = download(intent, file);
        } catch (IOException ioEx) {
            // An IOException becomes an error message, so every path below sends exactly one final
            // broadcast.
            error = getString(R.string.download_failed, ioEx.toString());
        }

        // A download that returned null after a stop still counts as cancelled.
        if (error == null && !cancelled) {
            broadcaster.sendBroadcast(createBroadcast(intent, "DOWNLOADED"));
            return;
        }
        // Removes the partial file; when OVERWRITE was set, the file that existed before is gone
        // as well.
        file.delete();
        Intent reply = createBroadcast(intent, cancelled ? "CANCELLED" : "ERROR");
        // After a stop during an otherwise clean copy, error is null, so CANCELLED carries a null
        // message.
        reply.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.ERROR_MESSAGE", error);
        broadcaster.sendBroadcast(reply);
    }

    /**
     * @return null when the whole body is in file, else why not
     */
    private String download(Intent intent, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any 2xx code passes: 206 / 100 is 2, while 304 / 100 is 3 and fails.
            if (code / 100 != 2) {
                return getString(R.string.download_http_error, code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                    intent.getStringArrayListExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                return getString(R.string.download_unacceptable_type, type);
            }

            // -1 when the server sends no length; it is passed on unchanged in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // Starting one interval in the past makes the first chunk always send PROGRESS, since
            // elapsedRealtime is never negative.
            long progressTime = -PROGRESS_INTERVAL_MILLISECS;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With chunks arriving at 0, 100 and 260 ms, PROGRESS is sent at 0 and at 260.
                    if (SystemClock.elapsedRealtime() - progressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        progressTime = SystemClock.elapsedRealtime();
                        Intent progress = createBroadcast(intent, "PROGRESS");
                        progress.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            // Also reached when the loop stopped because of cancelled; onHandleIntent tells the
            // two cases apart.
            return null;
        } finally {
            // Disconnect runs on every path, including the early error returns.
            connection.disconnect();
        }
    }
}
