/*
 * Binds the screen to the cache service. On connect the service goes into mAudioCacheService,
 * mCacheBound is set and the cache file is selected; on loss the flag drops and clearCacheStore is
 * given the owner.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection77283
implements ServiceConnection {
    final Audio77283 owner;

    CacheServiceConnection77283(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.owner.mAudioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.owner.mCacheBound = true;
        this.owner.mAudioCacheService.selectItem("Audio77283_cache.dat");
        Audio77283.isCacheLoggingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Not called on unbind; mAudioCacheService keeps its last value.
        this.owner.mCacheBound = false;
        Audio77283.clearCacheStore(this.owner);
        Audio77283.isCacheLoggingEnabled();
    }
}
