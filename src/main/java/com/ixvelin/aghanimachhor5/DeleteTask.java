package com.ixvelin.aghanimachhor5;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the outcome to its DeleteCallback on the main
 * thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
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
        this.callback.onDeleted(deleted);
    }
}
