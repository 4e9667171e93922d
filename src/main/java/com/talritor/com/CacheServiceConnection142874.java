/*
 * Connects an Audio142874 screen to the cache service. Connecting stores the service, sets
 * cacheBound and selects this screen's cache file by its fixed name. Disconnecting clears
 * cacheBound and drops the screen's cacheStore reference.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Sets up the cache service connection.
 */
final class CacheServiceConnection142874 implements ServiceConnection {
    final Audio142874 audio;

    CacheServiceConnection142874(Audio142874 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheBound = true;
        audio.audioCacheService.selectItem("Audio142874_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audio.cacheBound = false;
        audio.cacheStore = null;
    }
}
