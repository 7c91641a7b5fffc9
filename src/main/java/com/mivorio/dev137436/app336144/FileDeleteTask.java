package com.mivorio.dev137436.app336144;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface TaskCallback {
        void onComplete(boolean successful);
    }

    private final TaskCallback callback;

    FileDeleteTask(final TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; false when nothing was deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // Runs on the main thread; the callback must not be null.
        callback.onComplete(deleted);
    }
}
