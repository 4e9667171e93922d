package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the playlist in line with the files on storage
 * and with the state of the player. Returns whether anything changed.
 */
final class CacheRefreshTask77283
extends AsyncTask {
    Audio77283 owner;

    CacheRefreshTask77283() {
    }

    @Override
    protected final Object doInBackground(Object[] objectArray) {
        boolean changed = false;
        // Without a playlist and a cache service nothing is checked and false is returned.
        if (this.owner.mPlaylist != null && this.owner.mAudioCacheService != null) {
            boolean storageAvailable = AppSettings.isStorageAvailable();
            boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();
            // With the player bound, play states are also reconciled; otherwise only cached flags.
            if (this.owner.mService != null) {
                // The current item counts only when the player holds this playlist; the empty item
                // matches none.
                boolean playingThisPlaylist = this.owner.mPlaylist.isSamePlaylist(this.owner.mService.getPlaylist());
                AudioItem audioItem = playingThisPlaylist ? this.owner.mService.getCurrentItem() : AudioItem.emptyItem();
                int n = 0;
                int n2 = this.owner.mPlaylist.size();
                // Cancellation is checked per item so long playlists stop early.
                while (n < n2 && !this.isCancelled()) {
                    AudioItem audioItem2 = this.owner.mPlaylist.getItem(n);
                    if (audioItem2 != null) {
                        String key = audioItem2.getUri();
                        boolean isCurrent = audioItem2.isSameTrack(audioItem);
                        if (this.owner.mAudioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.owner.mAudioCacheService.getCacheItem(key);
                            // A cached mark is dropped when storage is not ready or the owner's
                            // key check fails.
                            if (cacheItem.isKept() && !(storageAvailable && Audio77283.isCached(this.owner, key))) {
                                this.owner.mAudioCacheService.setKeep(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // While background caching is on, incomplete remote downloads are requested;
                            // the changed flag stays as it was.
                            if (backgroundCaching && cacheState == CacheState.QUEUED) {
                                if (audioItem2.isRemote() && !this.owner.mAudioCacheService.isCached(audioItem2.getUri())) {
                                    this.owner.mAudioCacheService.requestDownload(audioItem2.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                this.owner.mAudioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item is marked last, so its live state overrides STOPPED.
                        if (playingThisPlaylist && isCurrent) {
                            if (this.owner.mService.isPlaying()) {
                                if (this.owner.mService.isStreaming()) {
                                    this.owner.mAudioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.owner.mAudioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.owner.mService.isPaused()) {
                                this.owner.mAudioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    ++n;
                }
            } else {
                int n = this.owner.mPlaylist.size();
                int n2 = 0;
                while (n2 < n && !this.isCancelled()) {
                    AudioItem audioItem3 = this.owner.mPlaylist.getItem(n2);
                    if (audioItem3 != null) {
                        String key = audioItem3.getUri();
                        // Only the cached flag is checked when the player is not bound.
                        if (this.owner.mAudioCacheService.hasItem(key) && this.owner.mAudioCacheService.getCacheItem(key).isKept() && !(storageAvailable && Audio77283.isCached(this.owner, key))) {
                            this.owner.mAudioCacheService.setKeep(key, false);
                            changed = true;
                        }
                    }
                    ++n2;
                }
            }
        } else {
            if (this.owner.mPlaylist != null) {
                AudioCacheService service = this.owner.mAudioCacheService;
            }
        }
        // Tells onPostExecute whether to redraw.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object object) {
        Boolean b = (Boolean)object;
        // No redraw after cancel or when nothing changed.
        if (!this.isCancelled() && b.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
