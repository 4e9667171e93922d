package com.talritor.com;

/**
 * State of one cache entry; the names are sent as text in the STATUS extra.
 */
public enum CacheState {
    /**
     * Renaming a constant changes the text that receivers of the STATUS extra must match.
     */
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    STOPPED,
    PAUSED
}
