/*
 * Records the bound cache service in the screen, raises cacheBound and hands the service the
 * screen's cache file name; on a lost connection the flag is cleared.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection77289 implements ServiceConnection
{
  final Audio77289 activity;

  CacheServiceConnection77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  public final void onServiceConnected(ComponentName sname, IBinder service)
  {
    // The cast fails with ClassCastException unless Android passes a ServiceBinder.
    ServiceBinder binder = (ServiceBinder)service;

    activity.cacheService = (AudioCacheService)binder.getService();
    activity.cacheBound = true;
    activity.cacheService.selectItem("Audio77289_cache.dat");
  }

  public final void onServiceDisconnected(ComponentName name)
  {
    activity.cacheBound = false;
    // On loss the cache store reference is dropped.
    activity.cacheStore = null;
  }
}
