package com.talritor.com;

/**
 * Why the playlist moves to the next track: the user asked for it, or the current track ended.
 */
public enum TrackAdvanceReason {
    MANUAL,
    END_OF_TRACK
}
