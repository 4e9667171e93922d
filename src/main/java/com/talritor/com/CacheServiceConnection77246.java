/*
 * Connects the screen to the cache service, storing it in audioCacheService, setting cacheBound
 * and selecting the screen's cache file. On loss it clears cacheBound and cacheStore.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection77246
implements ServiceConnection {
    final Audio77246 owner;

    CacheServiceConnection77246(Audio77246 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast throws ClassCastException unless the binder is a ServiceBinder.
        this.owner.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.owner.cacheBound = true;
        this.owner.audioCacheService.selectItem("Audio77246_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.owner.cacheBound = false;
        this.owner.cacheStore = null;
    }
}
