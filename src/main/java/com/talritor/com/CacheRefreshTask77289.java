/*
 * Brings each playlist item's cache entry in line with storage and the player on a worker thread,
 * then redraws the list on the UI thread if any entry changed. doInBackground reads the screen's
 * playlist, cacheService and audioService fields. It clears keep marks on entries lacking storage
 * or a cached file, requests downloads for queued items, and sets PLAYING, STREAMING, PAUSED or
 * STOPPED. Its Boolean result goes to onPostExecute, which notifies the adapter.
 */
package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask77289 extends AsyncTask
{
  /**
   * Must be set before execute; both callbacks use it without a null check.
   */
  Audio77289 activity;

  @Override
  protected Object doInBackground(Object[] params)
  {
    // Set on each keep or status change; a download request alone leaves it false, so it never
    // forces a redraw.
    boolean notify = false;

    if((activity.playlist != null) && (activity.cacheService != null))
    {
      boolean storageAvailable = AppSettings.isStorageAvailable();
      boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();
      AudioItem currentItem;

      if(activity.audioService != null)
      {
        // When false, no item gets a playback state here, and a PLAYING or STREAMING entry is set
        // to STOPPED.
        boolean playingP = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        AudioItem playlistCurrent;

        if(playingP)
          playlistCurrent = activity.audioService.getCurrentItem();
        else
          playlistCurrent = AudioItem.emptyItem();

        // Size is read once; a cancel ends the loop after the current item.
        for(int i = 0, l = activity.playlist.size(); (i < l) && !isCancelled(); i++)
        {
          currentItem = activity.playlist.getItem(i);

          if(currentItem != null)
          {
            String key = currentItem.getUri();
            boolean bSame = currentItem.isSameTrack(playlistCurrent);

            if(activity.cacheService.hasItem(key))
            {
              CacheItem ci = activity.cacheService.getCacheItem(key);
              boolean bPinned = ci.isKept();

              if(bPinned)
              {
                // Without storage all are unpinned; with it, only those not cached.
                boolean bUnpin = !storageAvailable || !activity.isCached(key);

                if(bUnpin)
                {
                  activity.cacheService.setKeep(key, false);
                  notify = true;
                }
              }

              // A QUEUED entry with background caching off falls to the else branch and stays as
              // it is.
              CacheState status = ci.getState();

              if(backgroundCaching && (status == CacheState.QUEUED))
              {
                //only fetch if not cached
                if(currentItem.isDownloadable())
                {
                  if(!activity.isCached(currentItem.getUri()))
                    activity.cacheService.requestDownload(currentItem.getUri(), false, false);
                }
              }
              else //stop any orphan downloads
              {
                if((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
                {
                  if(!playingP || !bSame)
                  {
                    activity.cacheService.setStatus(key, CacheState.STOPPED);
                    notify = true;
                  }
                }
              }
            }

            // Runs even when hasItem was false, so setStatus can be called for a key with no
            // entry.
            if(playingP && bSame)
            {
              // Streaming wins over plain playing; a player neither playing nor paused leaves the
              // status as it was.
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
        // No player: only keep marks are rechecked.
        for(int i = 0, l = activity.playlist.size(); (i < l) && !isCancelled(); i++)
        {
          currentItem = activity.playlist.getItem(i);

          if(currentItem != null)
          {
            String key = currentItem.getUri();

            if(activity.cacheService.hasItem(key))
            {
              CacheItem ci = activity.cacheService.getCacheItem(key);
              boolean bPinned = ci.isKept();

              if(bPinned)
              {
                boolean bUnpin = !storageAvailable || !activity.isCached(key);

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

    // Boxed so onPostExecute can cast it back to Boolean.
    return new Boolean(notify);
  }

  protected void onCancelled()
  {
  }

  protected void onPostExecute(Object result)
  {
    Boolean notify = (Boolean)result;

    if(!isCancelled())
    {
      if(notify)
      {
        // Cast to BaseAdapter to reach notifyDataSetChanged; a null adapter skips the redraw.
        BaseAdapter ba = (BaseAdapter)activity.getListAdapter();

        if(ba != null)
          ba.notifyDataSetChanged();
      }
    }
  }
}
