/*
 * Runs delete on the AsyncTask worker thread with only the first path, then hands the result to
 * the callback on the main thread; the callback must not be null.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return delete(paths[0]);
    }

    /** Deletes the file at once; true when it is gone. */
    static boolean delete(String path) {
        File file = new File(path);
        // Success means the file is gone afterwards: a path that never existed gives true, and a
        // file that cannot be removed gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
