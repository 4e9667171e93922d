/*
 * Reads a bundled asset's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the asset's byte range and builds a TrackInfo from it, then releases the retriever and closes
 * the descriptor. onPostExecute passes the result, which may be null, to the listener on the main
 * thread.
 */
package com.talritor.com;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, then closes the descriptor; the
 * listener gets null when they cannot be read.
 */
final class AssetDescriptorTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements TrackInfoTask {
    private final TrackInfoListener listener;

    AssetDescriptorTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor given to execute is read; any others are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can cover only part of a
            // larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released before the descriptor is closed. An IOException from close
            // is dropped so it cannot replace the value already being returned.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread after doInBackground and may pass null.
        listener.onTrackInfoLoaded(info);
    }
}
