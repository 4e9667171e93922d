/*
 * Links the screen to the cache service. Connecting stores the service, raises cacheBound and
 * selects the screen's cache file; a lost connection lowers the flag.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection144909 implements ServiceConnection {
    final Audio144909 activity;

    CacheServiceConnection144909(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.selectItem("Audio144909_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service ends unexpectedly, not on unbind; cacheService keeps
        // its last reference.
        this.activity.cacheBound = false;
        // The pending cache operation is dropped with the service.
        this.activity.cacheStore = null;
    }
}
