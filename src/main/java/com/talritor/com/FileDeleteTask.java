package com.talritor.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and hands the result to its DeleteCallback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            // With the delete on the right of &=, every path is still tried after a failure.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted.booleanValue());
    }
}
