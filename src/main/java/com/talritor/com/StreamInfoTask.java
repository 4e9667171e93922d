package com.talritor.com;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL; the listener gets null when they cannot be read.
 */
final class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty. A bad URL or an unreadable stream throws a
            // RuntimeException, which yields null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, and an error while releasing is
                // ignored.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread, and the listener is passed null on failure.
        listener.onTrackInfoLoaded(info);
    }
}
