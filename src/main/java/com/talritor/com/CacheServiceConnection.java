package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Sets up the cache service connection.
 */
final class CacheServiceConnection implements ServiceConnection {
    final Audio140419 audio;

    CacheServiceConnection(Audio140419 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or this cast throws.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheReady = true;
        // The cache service is pointed at this screen's own data file.
        audio.audioCacheService.selectItem("Audio140419_cache.dat");
        audio.getStartPosition();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audio.cacheReady = false;
        Audio140419.onCacheDisconnected(audio);
        audio.getStartPosition();
    }
}
