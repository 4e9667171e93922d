/*
 * Runs a background pass over Audio77246's playlist that reconciles each entry in the audio cache
 * service with storage and with the player. With a bound audio service it unpins kept entries
 * whose files are unavailable, requests downloads for queued entries, stops stale playing or
 * streaming states and sets the current track's status. Without a bound service only the unpin
 * step runs. The returned Boolean tells onPostExecute, on the UI thread, whether to refresh the
 * list adapter.
 */
package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheRefreshTask77246 extends AsyncTask
{
	/**
	 * Set by the caller before execute; doInBackground reads it without a null check.
	 */
	Audio77246 activity;

	@Override
	protected final Object doInBackground(Object params[])
	{
		boolean modified = false;
		if(activity.playlist != null && activity.audioCacheService != null)
		{
			boolean cacheOn = AppSettings.isStorageAvailable();
			boolean downloadOn = AppSettings.isBackgroundCachingEnabled();
			boolean isPlayingPlaylist = false;
			boolean itemMatchesPlayer = false;
			boolean useCaching = false;
			if(activity.audioService != null)
			{
				// When the service plays another playlist, each item is matched against
				// AudioItem.emptyItem() instead of the service's current item.
				isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
				int itemCount = activity.playlist.size();
				int i=0;
				while(i < itemCount)
				{
					// Cancellation is checked per item, so entries already updated keep their
					// changes.
					if(isCancelled())
						break;
					AudioItem playlistAudioItem = activity.playlist.getItem(i);
					if(playlistAudioItem != null)
					{
						String playlistItemId = playlistAudioItem.getUri();
						itemMatchesPlayer = playlistAudioItem.isSameTrack(playingItem);
						if(activity.audioCacheService.hasItem(playlistItemId))
						{
							CacheItem playlistCacheItem = activity.audioCacheService.getCacheItem(playlistItemId);
							// Unpins when storage is unavailable or the file is not cached; only
							// storage on together with isCached true keeps the pin.
							if(playlistCacheItem.isKept())
							{
								useCaching = cacheOn;
								if(useCaching)
									useCaching = activity.isCached(playlistItemId);
								if(!useCaching)
								{
									activity.audioCacheService.setKeep(playlistItemId, false);
									modified = true;
								}
							}
							CacheState playlistCacheItemStatus = playlistCacheItem.getState();
							// This branch never sets modified.
							if(downloadOn && playlistCacheItemStatus == CacheState.QUEUED)
							{
								if(playlistAudioItem.isDownloadable() && !activity.isCached(playlistAudioItem.getUri()))
									activity.audioCacheService.requestDownload(playlistAudioItem.getUri(), false, false);
							}
							else if(playlistCacheItemStatus == CacheState.PLAYING || playlistCacheItemStatus == CacheState.STREAMING)
							{
								// The entry is marked STOPPED unless it is the service's current
								// item in the playlist the service is playing.
								if(!isPlayingPlaylist || !itemMatchesPlayer)
								{
									activity.audioCacheService.setStatus(playlistItemId, CacheState.STOPPED);
									modified = true;
								}
							}
						}
						// Runs even without a cache entry: the status becomes STREAMING or PLAYING
						// while playing, PAUSED while paused, and is left alone otherwise.
						if(isPlayingPlaylist && itemMatchesPlayer)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(playlistItemId, CacheState.STREAMING);
									modified = true;
								}
								else
								{
									activity.audioCacheService.setStatus(playlistItemId, CacheState.PLAYING);
									modified = true;
								}
							}
							else if(activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(playlistItemId, CacheState.PAUSED);
								modified = true;
							}
						}
					}
					i++;
				}
			}
			else
			{
				// Without a bound service only the pin check runs; statuses and downloads are
				// untouched.
				int itemCount = activity.playlist.size();
				int i = 0;
				while(i < itemCount)
				{
					if(isCancelled())
						break;
					AudioItem playlistItem = activity.playlist.getItem(i);
					if(playlistItem != null)
					{
						String playlistItemId = playlistItem.getUri();
						if(activity.audioCacheService.hasItem(playlistItemId))
						{
							CacheItem playlistCacheItem = activity.audioCacheService.getCacheItem(playlistItemId);
							if(playlistCacheItem.isKept())
							{
								useCaching = cacheOn;
								if(useCaching)
									useCaching = activity.isCached(playlistItemId);
								if(!useCaching)
								{
									activity.audioCacheService.setKeep(playlistItemId, false);
									modified = true;
								}
							}
						}
					}
					i++;
				}
			}
		}
		else if(activity.playlist != null)
		{
			AudioCacheService audioCacheService = activity.audioCacheService;
		}
		Boolean refreshed = new Boolean(modified);
		return refreshed;
	}
	
	protected final void onCancelled() 
	{
	}
	
	protected final void onPostExecute(Object result)
	{
		Boolean modified = (Boolean) result;
		// Skipped after a cancel; otherwise the adapter is refreshed only if a change was
		// reported.
		if(!isCancelled())
		{
			if(modified)
			{
				ListAdapter listAdapter = activity.getListAdapter();
				if(listAdapter != null)
				{
					BaseAdapter baseAdapter = (BaseAdapter) listAdapter;
					if(baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				}
		    }
		}
	}
	
}
