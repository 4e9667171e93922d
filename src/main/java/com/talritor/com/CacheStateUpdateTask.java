/*
 * Walks the activity's playlist on a background thread and brings each item's cache entry in line
 * with the audio service. It clears keep flags where storage is unavailable or the item is no
 * longer cached, stops entries left as playing or streaming that are not the current track, and
 * marks the current track as streaming, playing or paused. With background caching on, queued
 * entries that are downloadable and not yet cached are passed to requestDownload. The Boolean
 * result says whether anything changed, and onPostExecute then refreshes the list adapter. The
 * activity field must be set before execute, since doInBackground reads it without a null check.
 */
package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask extends AsyncTask {
    Audio142874 activity;

    CacheStateUpdateTask() {
    }

    @Override
    protected void onCancelled() {
    }

    // Brings the cache state of every playlist item in line with the playback state.
    @Override
    protected Object doInBackground(Object[] params) {
        boolean changes = false;
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean storageAvailable = AppSettings.isStorageAvailable();
            boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();
            if (this.activity.audioService != null) {
                boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When the service is playing some other playlist, each item is compared against
                // an empty item, so the current-track branches below depend on isSameTrack against
                // it.
                AudioItem streamingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                int total = this.activity.playlist.size();
                int i = 0;
                // isCancelled is checked on every pass so a cancelled task stops part way through
                // the playlist.
                while (i < total && !isCancelled()) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        boolean isCurrentItem = item.isSameTrack(streamingItem);
                        if (this.activity.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemId);
                            // Kept entries lose the flag unless storage is available and the item is
                            // still cached.
                            if (cacheItem.isKept() && (!storageAvailable || !this.activity.isCached(itemId))) {
                                this.activity.audioCacheService.setKeep(itemId, false);
                                changes = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // Queued items are left alone only while background caching is on;
                            // then uncached downloadable ones are requested instead.
                            if (!backgroundCaching || cacheState != CacheState.QUEUED) {
                                // Example: an entry still marked PLAYING after the user moved to
                                // another track is no longer the current item, so it becomes
                                // STOPPED; the current item's status is set further down.
                                if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                    changes = true;
                                }
                            } else if (item.isDownloadable() && !this.activity.isCached(item.getUri())) {
                                this.activity.audioCacheService.requestDownload(item.getUri(), false, false);
                            }
                        }
                        // This runs whether or not the cache already held the item, and rewrites
                        // the status on every pass, so changes is true whenever the service is
                        // playing or paused; a stopped service leaves the status alone.
                        if (samePlaylist && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                    changes = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                    changes = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // Without an audio service only the keep flags are brought in line; playback
                // statuses stay as they are.
                int total = this.activity.playlist.size();
                int i = 0;
                while (i < total && !isCancelled()) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        if (this.activity.audioCacheService.hasItem(itemId) && this.activity.audioCacheService.getCacheItem(itemId).isKept() && (!storageAvailable || !this.activity.isCached(itemId))) {
                            this.activity.audioCacheService.setKeep(itemId, false);
                            changes = true;
                        }
                    }
                    i++;
                }
            }
        }
        // Boxed so the result can pass through AsyncTask's raw Object type to onPostExecute.
        return new Boolean(changes);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because doInBackground returns a Boolean on every path; a cancelled task
        // skips the refresh.
        if (!isCancelled() && ((Boolean) result).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
