/*
 * Runs a background sync of Audio77287's playlist against its cache service. Each item's pinned
 * entry is unpinned when its file is not usable. With a bound audio service, queued entries may
 * also get download requests, stale PLAYING or STREAMING states become STOPPED and the current
 * track's status follows the player. The result says whether the list adapter needs
 * notifyDataSetChanged after the task.
 */
package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask77287 extends AsyncTask
{
  /**
   * Assigned by the caller before execute; read without a null check.
   */
  Audio77287 activity;

  @Override
  protected Object doInBackground(Object[] params)
  {
    // Set by every setKeep or setStatus call; download requests leave it alone.
    boolean notify = false;

    if((activity.playlist != null) && (activity.cacheService != null))
    {
      boolean storageAvailable = AppSettings.isStorageAvailable();
      boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();
      AudioItem item;

      if(activity.audioService != null)
      {
        // Current-track statuses are written only when the service plays this same playlist;
        // otherwise items are compared against AudioItem.emptyItem().
        boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        AudioItem playlistCurrent;

        if(playingPlaylist)
          playlistCurrent = activity.audioService.getCurrentItem();
        else
          playlistCurrent = AudioItem.emptyItem();

        // The loop stops at the first cancel check that succeeds; entries already written stay
        // written.
        for(int i = 0, l = activity.playlist.size(); (i < l) && !isCancelled(); i++)
        {
          item = activity.playlist.getItem(i);

          if(item != null)
          {
            String key = item.getUri();
            boolean isCurrent = item.isSameTrack(playlistCurrent);

            if(activity.cacheService.hasItem(key))
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem(key);
              boolean bPinned = cacheItem.isKept();

              if(bPinned)
              {
                // Without storage every pinned entry is unpinned; with storage only those whose
                // file is not cached.
                boolean bUnpin = !storageAvailable || !activity.isTrackCached(key);

                if(bUnpin)
                {
                  activity.cacheService.setKeep(key, false);
                  notify = true;
                }
              }

              CacheState status = cacheItem.getState();

              // A queued entry with background caching on gets a download request if the item is
              // downloadable and not yet cached. A queued entry with caching off falls to the else
              // branch, where only PLAYING or STREAMING act.
              if(backgroundCaching && (status == CacheState.QUEUED))
              {
                //only fetch if not cached
                if(item.isDownloadable())
                {
                  if(!activity.isTrackCached(item.getUri()))
                    activity.cacheService.requestDownload(item.getUri(), false, false);
                }
              }
              else //stop any orphan downloads
              {
                if((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
                {
                  // Example: the service plays another playlist, so playingPlaylist is false and
                  // the entry becomes STOPPED.
                  if(!playingPlaylist || !isCurrent)
                  {
                    activity.cacheService.setStatus(key, CacheState.STOPPED);
                    notify = true;
                  }
                }
              }
            }

            // Applied even when the cache had no entry for the key; a paused player sets PAUSED,
            // and a player neither playing nor paused changes nothing.
            if(playingPlaylist && isCurrent)
            {
              if(activity.audioService.isPlaying())
              {
                if(activity.audioService.isStreaming())
                {
                  activity.cacheService.setStatus(key, CacheState.STREAMING);
                  notify = true;
                }
                else
                {
                  activity.cacheService.setStatus(key, CacheState.PLAYING);
                  notify = true;
                }
              }
              else if(activity.audioService.isPaused())
              {
                activity.cacheService.setStatus(key, CacheState.PAUSED);
                notify = true;
              }
            }
          }
        }
      }
      else
      {
        // No bound service: only the unpin rule runs, with the same condition as above.
        for(int i = 0, l = activity.playlist.size(); (i < l) && !isCancelled(); i++)
        {
          item = activity.playlist.getItem(i);

          if(item != null)
          {
            String key = item.getUri();

            if(activity.cacheService.hasItem(key))
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem(key);
              boolean bPinned = cacheItem.isKept();

              if(bPinned)
              {
                boolean bUnpin = !storageAvailable || !activity.isTrackCached(key);

                if(bUnpin)
                {
                  activity.cacheService.setKeep(key, false);
                  notify = true;
                }
              }
            }
          }
        }
      }
    }

    return new Boolean(notify);
  }

  protected void onCancelled()
  {
  }

  /**
   * Runs on the UI thread; a cancelled task or a false result leaves the adapter untouched.
   */
  protected void onPostExecute(Object result)
  {
    Boolean notify = (Boolean)result;

    if(!isCancelled())
    {
      if(notify)
      {
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
