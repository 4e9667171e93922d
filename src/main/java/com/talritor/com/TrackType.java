package com.talritor.com;

/**
 * Kind of a track, named by the words of the AudioNNN_track_types arrays ("asset", "remote",
 * "stream", "playlist"). A PLAYLIST entry is a remote playlist file that expansion replaces by its
 * entries.
 */
public enum TrackType {
    ASSET,
    REMOTE,
    STREAM,
    PLAYLIST;

    /**
     * Only STREAM is live; a PLAYLIST is a file of entries, not a stream.
     */
    boolean isLiveStream() {
        return this == STREAM;
    }
}
