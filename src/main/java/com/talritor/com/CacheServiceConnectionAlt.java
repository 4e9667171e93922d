package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and selects this screen's own cache file.
 */
final class CacheServiceConnectionAlt
implements ServiceConnection {
    final Audio77285 owner;

    CacheServiceConnectionAlt(Audio77285 audio77285) {
        this.owner = audio77285;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.owner.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.owner.cacheBound = true;
        // The file name differs per screen, so caches stay separate.
        this.owner.audioCacheService.selectItem("Audio77285_cache.dat");
        Audio77285.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Cleared before the owner reacts to the loss.
        this.owner.cacheBound = false;
        Audio77285.access$7800(this.owner);
        Audio77285.access$4800();
    }
}
