/*
 * Wires the screen to its cache service. Once bound, cacheService holds the service, cacheBound
 * turns true and the screen's cache file is selected; losing the service clears the flag.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection77318 implements ServiceConnection
{
  final Audio77318 activity;

  CacheServiceConnection77318(Audio77318 activity)
  {
    this.activity = activity;
  }

  public final void onServiceConnected(ComponentName sname, IBinder service)
  {
    ServiceBinder binder = (ServiceBinder)service;

    activity.cacheService = (AudioCacheService)binder.getService();
    activity.cacheBound = true;
    activity.cacheService.selectItem("Audio77318_cache.dat");
  }

  public final void onServiceDisconnected(ComponentName name)
  {
    // Android calls this when the service dies, not when the screen unbinds.
    activity.cacheBound = false;
    // On loss the cache store is dropped as well.
    activity.cacheStore = null;
  }
}
