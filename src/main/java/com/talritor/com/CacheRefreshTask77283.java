/*
 * Runs in the background over owner.mPlaylist and writes keep flags and statuses into
 * mAudioCacheService. With a bound mService it also requests downloads for queued remote items and
 * tracks which item the player holds; without one only pins are checked. Cancellation stops the
 * scan between items. onPostExecute refreshes the list on the UI thread only when a change was
 * reported and the task was not cancelled.
 */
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

    /**
     * owner is left null here and must be assigned before execute, since doInBackground reads it
     * unchecked.
     */
    CacheRefreshTask77283() {
    }

    @Override
    protected final Object doInBackground(Object[] objectArray) {
        // Set by every keep or status write; download requests do not set it.
        boolean changed = false;
        if (this.owner.mPlaylist != null && this.owner.mAudioCacheService != null) {
            boolean storageAvailable = AppSettings.isStorageAvailable();
            boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();
            if (this.owner.mService != null) {
                // If the service plays another playlist, each item is matched against
                // AudioItem.emptyItem(), and the current-item status block below is skipped.
                boolean playingThisPlaylist = this.owner.mPlaylist.isSamePlaylist(this.owner.mService.getPlaylist());
                AudioItem currentItem = playingThisPlaylist ? this.owner.mService.getCurrentItem() : AudioItem.emptyItem();
                int i = 0;
                int count = this.owner.mPlaylist.size();
                // isCancelled is tested before each item, so a cancel keeps the changes made so
                // far.
                while (i < count && !this.isCancelled()) {
                    AudioItem item = this.owner.mPlaylist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (this.owner.mAudioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.owner.mAudioCacheService.getCacheItem(key);
                            // Unpins unless storage is available and Audio77283.isCached finds the
                            // file; for example, storage off unpins even a cached file.
                            if (cacheItem.isKept() && !(storageAvailable && Audio77283.isCached(this.owner, key))) {
                                this.owner.mAudioCacheService.setKeep(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // While background caching is on, incomplete remote downloads are requested;
                            // the changed flag stays as it was.
                            if (backgroundCaching && cacheState == CacheState.QUEUED) {
                                // This check goes through the cache service's isCached, not the
                                // Audio77283 helper used for pins.
                                if (item.isRemote() && !this.owner.mAudioCacheService.isCached(item.getUri())) {
                                    this.owner.mAudioCacheService.requestDownload(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                this.owner.mAudioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs whether or not the cache had an entry; a player that is neither
                        // playing nor paused leaves the status alone.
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
                    ++i;
                }
            } else {
                int count = this.owner.mPlaylist.size();
                int i = 0;
                while (i < count && !this.isCancelled()) {
                    AudioItem item = this.owner.mPlaylist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        // Without a service only the pin rule applies, with the same conditions as
                        // above.
                        if (this.owner.mAudioCacheService.hasItem(key) && this.owner.mAudioCacheService.getCacheItem(key).isKept() && !(storageAvailable && Audio77283.isCached(this.owner, key))) {
                            this.owner.mAudioCacheService.setKeep(key, false);
                            changed = true;
                        }
                    }
                    ++i;
                }
            }
        } else {
            if (this.owner.mPlaylist != null) {
                AudioCacheService service = this.owner.mAudioCacheService;
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object object) {
        Boolean b = (Boolean)object;
        // b is the Boolean from doInBackground; a false value or a cancelled task leaves the list
        // as it is.
        if (!this.isCancelled() && b.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
