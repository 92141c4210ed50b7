package com.quaneza.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on it.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        /**
         * @param deleted true when every file was deleted
         */
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
