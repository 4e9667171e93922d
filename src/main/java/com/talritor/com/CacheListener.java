package com.talritor.com;

/**
 * Told by the cache map of every status change.
 */
public interface CacheListener {

    /**
     * Receives the entry's key and the status it now has.
     */
    void onStatusChanged(String key, CacheState status);
}
