package com.talritor.com;

/**
 * Receives the tags read by a StreamInfoTask or AssetDescriptorTask, on the UI thread; info is
 * null when they could not be read.
 */
interface TrackInfoListener {
    /**
     * The implementations here close dialog 3 before they open the info dialog.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
