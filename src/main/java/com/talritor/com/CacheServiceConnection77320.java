/*
 * Sets the screen's cacheService, cacheBound and selected cache file when the bind completes, and
 * clears cacheBound and cacheStore if the service is lost.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection77320 implements ServiceConnection {
    final Audio77320 activity;

    CacheServiceConnection77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast throws ClassCastException unless the binder is a ServiceBinder.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.selectItem("Audio77320_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.cacheBound = false;
        // cacheService itself is left holding the old service.
        this.activity.cacheStore = null;
    }
}
