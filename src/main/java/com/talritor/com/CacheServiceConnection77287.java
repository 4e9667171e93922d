/*
 * Fills the screen's cacheService when Android reports the bind, then sets cacheBound and points
 * the service at the screen's own cache file.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection77287 implements ServiceConnection
{
	final Audio77287 activity;

	CacheServiceConnection77287(Audio77287 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		// The cast throws ClassCastException unless the binder is a ServiceBinder.
		ServiceBinder b = (ServiceBinder) binder;
		activity.cacheService = (AudioCacheService) b.getService();
		// Set after the field, so a true flag comes with a stored service.
		activity.cacheBound = true;
		activity.cacheService.selectItem("Audio77287_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Clears the cacheBound flag and drops the cache store.
		activity.cacheBound = false;
		activity.cacheStore = null;
	}

}
