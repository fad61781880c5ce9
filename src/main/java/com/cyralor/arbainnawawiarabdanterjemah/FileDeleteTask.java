package com.cyralor.arbainnawawiarabdanterjemah;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the paths given to execute() in the background, then tells its callback whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(final boolean deleted);
    } // interface FileDeleteCallback

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    } // Boolean doInBackground(final String... paths)

    @Override
    protected void onPostExecute(final Boolean deleted) {
        if (callback != null)
            callback.onFileDeleted(deleted);
    } // void onPostExecute(final Boolean deleted)
} // class FileDeleteTask extends AsyncTask<String, Void, Boolean>
