/*
 * Declares how screens and tasks query and update cache entries by key: state, keep mark, progress
 * and file paths.
 */
package com.talritor.com;

/**
 * The cache of downloaded audio files, keyed by source URI.
 */
public interface CacheStore {

    CacheItem getCacheItem(String key);

    CacheState getStatus(String key);

    boolean isCached(String key);

    boolean hasItem(String key);

    void setListener(CacheListener listener);

    String getFileName(String key);

    String getCachePath();

    String getFilePath(String key);

    void setProgress(String key, int progress);

    void setStatusAt(String path, int status, CacheState errorStatus);

    void setStatus(String key, CacheState status);

    String createTempPath(String directory);

    void setPath(String key, String path);

    /**
     * Sets or clears the keep mark that the refresh tasks clear for uncached items.
     */
    void setKeep(String key, boolean keep);
}
