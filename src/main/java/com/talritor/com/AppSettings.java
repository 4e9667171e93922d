package com.talritor.com;

import android.os.Environment;

/**
 * The cache's settings, read without a Context from any thread.
 */
final class AppSettings {

    /**
     * Only static members, so it is never instantiated.
     */
    private AppSettings() {
    }

    /**
     * True while external storage, which holds the cache directory, is mounted writable.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued entries are downloaded when the cache is brought in line with a playlist.
     */
    static boolean isBackgroundCachingEnabled() {
        // Fixed at true; no stored setting is read.
        return true;
    }
}
