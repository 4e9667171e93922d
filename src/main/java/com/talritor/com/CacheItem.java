package com.talritor.com;

/**
 * One cache entry: the local file, its state, whether the file is kept, and the saved progress.
 */
public class CacheItem {
    /**
     * A new item starts with an empty path and the state NONE, never null.
     */
    String path = "";
    CacheState state = CacheState.NONE;
    boolean keep;
    int progress;

    /**
     * Returns a new instance on each call.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    public boolean isKept() {
        return keep;
    }

    public CacheState getState() {
        return state;
    }
}
