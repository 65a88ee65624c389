/*
 * Runs File.delete on a background thread and hands the result to the callback in onPostExecute,
 * on the main thread; only the first path given is deleted.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on it whether that succeeded
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
