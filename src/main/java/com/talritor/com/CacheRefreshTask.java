package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the playlist in line with the files on storage
 * and with the state of the player. Returns whether anything changed.
 */
final class CacheRefreshTask
extends AsyncTask {
    Audio77287 owner;

    CacheRefreshTask() {
    }

    @Override
    protected final Object doInBackground(Object[] objectArray) {
        boolean bl = false;
        // Without a playlist and a cache service there is nothing to reconcile, so false is
        // returned.
        if (this.owner.playlist != null && this.owner.cacheService != null) {
            boolean bl2 = AppSettings.isStorageAvailable();
            boolean bl3 = AppSettings.isBackgroundCachingEnabled();
            // With the player bound, play states are reconciled too; otherwise only cached flags
            // are checked.
            if (this.owner.audioService != null) {
                // The current item only counts when the player holds this same playlist; otherwise
                // the empty item matches nothing.
                boolean bl5 = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                AudioItem audioItem = bl5 ? this.owner.audioService.getCurrentItem() : AudioItem.emptyItem();
                int n = 0;
                int n2 = this.owner.playlist.size();
                // Cancellation is checked per item so a long playlist stops early.
                while (n < n2 && !this.isCancelled()) {
                    AudioItem audioItem2 = this.owner.playlist.getItem(n);
                    if (audioItem2 != null) {
                        String key = audioItem2.getUri();
                        boolean bl4 = audioItem2.isSameTrack(audioItem);
                        if (this.owner.cacheService.hasItem(key)) {
                            CacheItem cacheItem = this.owner.cacheService.getCacheItem(key);
                            // An entry marked cached is cleared when storage is not ready or the
                            // owner's check for the key fails.
                            if (cacheItem.isKept() && !(bl2 && this.owner.isTrackCached(key))) {
                                this.owner.cacheService.setKeep(key, false);
                                bl = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // While background caching is on, queued remote downloads that are not
                            // complete are requested; this does not set the changed flag.
                            if (bl3 && cacheState == CacheState.QUEUED) {
                                if (audioItem2.isRemote() && !this.owner.cacheService.isCached(audioItem2.getUri())) {
                                    this.owner.cacheService.requestDownload(audioItem2.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!bl5 || !bl4)) {
                                this.owner.cacheService.setStatus(key, CacheState.STOPPED);
                                bl = true;
                            }
                        }
                        // The current item is marked after the stale check, so its live state
                        // always wins over STOPPED.
                        if (bl5 && bl4) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.cacheService.setStatus(key, CacheState.STREAMING);
                                    bl = true;
                                } else {
                                    this.owner.cacheService.setStatus(key, CacheState.PLAYING);
                                    bl = true;
                                }
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.cacheService.setStatus(key, CacheState.PAUSED);
                                bl = true;
                            }
                        }
                    }
                    ++n;
                }
            } else {
                int n = this.owner.playlist.size();
                int n2 = 0;
                while (n2 < n && !this.isCancelled()) {
                    AudioItem audioItem3 = this.owner.playlist.getItem(n2);
                    if (audioItem3 != null) {
                        String key = audioItem3.getUri();
                        // Same cached-flag check as above, without touching play states.
                        if (this.owner.cacheService.hasItem(key) && this.owner.cacheService.getCacheItem(key).isKept() && !(bl2 && this.owner.isTrackCached(key))) {
                            this.owner.cacheService.setKeep(key, false);
                            bl = true;
                        }
                    }
                    ++n2;
                }
            }
        } else {
            if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
        }
        // Result tells onPostExecute whether the list needs redrawing.
        return new Boolean(bl);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object object) {
        Boolean b = (Boolean)object;
        // Skips the redraw when cancelled or nothing changed.
        if (!this.isCancelled() && b.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
