/*
 * Reconciles the owner's playlist with its cache entries on a worker thread, then refreshes the
 * list on the UI thread. doInBackground walks each playlist item in order. It clears keep flags
 * that no longer match storage and, when background caching is on, requests downloads for queued
 * remote tracks. It also moves stale PLAYING or STREAMING entries to STOPPED and sets the current
 * track's status from the audio service. The owner field must be set before execute, because both
 * phases read it without a null check. onPostExecute only notifies the adapter when the pass
 * reported a change.
 */
package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the playlist in line with the files on storage
 * and with the state of the player. Returns whether anything changed.
 */
final class CacheRefreshTask
extends AsyncTask {
    /**
     * Source of the playlist, cache service, audio service and list adapter; read from both the
     * worker thread and the UI thread.
     */
    Audio77287 owner;

    CacheRefreshTask() {
    }

    @Override
    protected final Object doInBackground(Object[] objectArray) {
        boolean changed = false;
        // Without both a playlist and a cache service there is nothing to reconcile, so the result
        // stays false.
        if (this.owner.playlist != null && this.owner.cacheService != null) {
            boolean storageAvailable = AppSettings.isStorageAvailable();
            boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();
            // With no audio service there is no player state, so only the keep flags are checked,
            // in the else branch.
            if (this.owner.audioService != null) {
                // The player's current item counts only when the player is on this same playlist;
                // otherwise the empty item is what tracks are compared against.
                boolean playingPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                AudioItem currentItem = playingPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.emptyItem();
                int i = 0;
                int count = this.owner.playlist.size();
                // Cancellation is checked before each item, so a cancelled pass stops early and
                // its partial result is not acted on.
                while (i < count && !this.isCancelled()) {
                    AudioItem item = this.owner.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (this.owner.cacheService.hasItem(key)) {
                            CacheItem cacheItem = this.owner.cacheService.getCacheItem(key);
                            // A kept entry loses its keep flag unless storage is available and the
                            // file is cached; for example, a kept track with storage unavailable
                            // gets setKeep false and sets changed.
                            if (cacheItem.isKept() && !(storageAvailable && this.owner.isTrackCached(key))) {
                                this.owner.cacheService.setKeep(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // While background caching is on, queued remote downloads that are not
                            // complete are requested; this does not set the changed flag.
                            if (backgroundCaching && cacheState == CacheState.QUEUED) {
                                if (item.isRemote() && !this.owner.cacheService.isCached(item.getUri())) {
                                    this.owner.cacheService.requestDownload(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // current track of the playing playlist is reset to STOPPED.
                                this.owner.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // setStatus is called here even when the current item has no cache entry,
                        // because hasItem is not checked; if the player is neither playing nor
                        // paused, the status is left as it was.
                        if (playingPlaylist && isCurrent) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.owner.cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    ++i;
                }
            } else {
                int count = this.owner.playlist.size();
                int i = 0;
                while (i < count && !this.isCancelled()) {
                    AudioItem item = this.owner.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        // Same keep-flag rule as the service branch, with no status changes since
                        // there is no player state to compare.
                        if (this.owner.cacheService.hasItem(key) && this.owner.cacheService.getCacheItem(key).isKept() && !(storageAvailable && this.owner.isTrackCached(key))) {
                            this.owner.cacheService.setKeep(key, false);
                            changed = true;
                        }
                    }
                    ++i;
                }
            }
        } else {
            if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
        }
        // Boxed, because AsyncTask passes the result to onPostExecute as an Object.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object object) {
        Boolean changed = (Boolean)object;
        // Skips the redraw after cancellation or when nothing changed.
        if (!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
