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
        boolean bl = false;
        // Without a playlist and a cache service nothing is checked and false is returned.
        if (this.owner.mPlaylist != null && this.owner.mAudioCacheService != null) {
            boolean bl2 = AppSettings.isStorageAvailable();
            boolean bl3 = AppSettings.isBackgroundCachingEnabled();
            // With the player bound, play states are also reconciled; otherwise only cached flags.
            if (this.owner.mService != null) {
                // The current item counts only when the player holds this playlist; the empty item
                // matches none.
                boolean bl5 = this.owner.mPlaylist.isSamePlaylist(this.owner.mService.getPlaylist());
                AudioItem audioItem = bl5 ? this.owner.mService.getCurrentItem() : AudioItem.emptyItem();
                int n = 0;
                int n2 = this.owner.mPlaylist.size();
                // Cancellation is checked per item so long playlists stop early.
                while (n < n2 && !this.isCancelled()) {
                    AudioItem audioItem2 = this.owner.mPlaylist.getItem(n);
                    if (audioItem2 != null) {
                        String key = audioItem2.getUri();
                        boolean bl4 = audioItem2.isSameTrack(audioItem);
                        if (this.owner.mAudioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.owner.mAudioCacheService.getCacheItem(key);
                            // A cached mark is dropped when storage is not ready or the owner's
                            // key check fails.
                            if (cacheItem.isKept() && !(bl2 && Audio77283.isCached(this.owner, key))) {
                                this.owner.mAudioCacheService.setKeep(key, false);
                                bl = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // While background caching is on, incomplete remote downloads are requested;
                            // the changed flag stays as it was.
                            if (bl3 && cacheState == CacheState.QUEUED) {
                                if (audioItem2.isRemote() && !this.owner.mAudioCacheService.isCached(audioItem2.getUri())) {
                                    this.owner.mAudioCacheService.requestDownload(audioItem2.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!bl5 || !bl4)) {
                                this.owner.mAudioCacheService.setStatus(key, CacheState.STOPPED);
                                bl = true;
                            }
                        }
                        // The current item is marked last, so its live state overrides STOPPED.
                        if (bl5 && bl4) {
                            if (this.owner.mService.isPlaying()) {
                                if (this.owner.mService.isStreaming()) {
                                    this.owner.mAudioCacheService.setStatus(key, CacheState.STREAMING);
                                    bl = true;
                                } else {
                                    this.owner.mAudioCacheService.setStatus(key, CacheState.PLAYING);
                                    bl = true;
                                }
                            } else if (this.owner.mService.isPaused()) {
                                this.owner.mAudioCacheService.setStatus(key, CacheState.PAUSED);
                                bl = true;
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
                        if (this.owner.mAudioCacheService.hasItem(key) && this.owner.mAudioCacheService.getCacheItem(key).isKept() && !(bl2 && Audio77283.isCached(this.owner, key))) {
                            this.owner.mAudioCacheService.setKeep(key, false);
                            bl = true;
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
        return new Boolean(bl);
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
