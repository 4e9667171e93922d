/*
 * Rechecks each playlist item of the screen against the cache service on a worker thread, then
 * redraws the list on the UI thread when a keep mark or status changed. The task reads the
 * screen's playlist, cacheService and audioService fields. With no player bound, only keep marks
 * are reviewed. With one, uncached queued items may be requested for download and entries follow
 * the player's playback state.
 */
package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask144909 extends AsyncTask {
    /**
     * Not set by the constructor; assign it before execute, since both callbacks use it without a
     * null check.
     */
    Audio144909 activity;

    CacheStateUpdateTask144909() {
    }

    /**
     * Cancelling undoes nothing; changes already sent to the cache service stay.
     */
    @Override
    protected void onCancelled() {
    }

    // Brings the cache state of every playlist item in line with the playback state.
    @Override
    protected Object doInBackground(Object[] params) {
        // Becomes true on each setKeep or setStatus call; download requests leave it alone.
        boolean changes = false;
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean storageAvailable = AppSettings.isStorageAvailable();
            boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();
            if (this.activity.audioService != null) {
                // When the player holds another playlist, streamingItem is the empty item and a
                // PLAYING or STREAMING entry is stopped.
                boolean containsPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem streamingItem = containsPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                int total = this.activity.playlist.size();
                int i = 0;
                // total is fixed before the loop; a cancel stops it after the current item.
                while (i < total && !isCancelled()) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        // isPlaying means this item is the player's current track; whether the
                        // player actually plays is checked separately below.
                        boolean isPlaying = item.isSameTrack(streamingItem);
                        if (this.activity.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemId);
                            // Kept entries lose the flag unless storage is available and the item is
                            // cached.
                            if (cacheItem.isKept() && (!storageAvailable || !this.activity.isTrackCached(itemId))) {
                                this.activity.cacheService.setKeep(itemId, false);
                                changes = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // Queued items are kept only with background caching on; uncached
                            // downloadable ones are then requested.
                            if (!backgroundCaching || cacheState != CacheState.QUEUED) {
                                // Example: with the player on this playlist, a STREAMING entry for
                                // a different track is set to STOPPED, while the current track's
                                // entry is left for the block below.
                                if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!containsPlaylist || !isPlaying)) {
                                    this.activity.cacheService.setStatus(itemId, CacheState.STOPPED);
                                    changes = true;
                                }
                            } else if (item.isDownloadable() && !this.activity.isTrackCached(item.getUri())) {
                                this.activity.cacheService.requestDownload(item.getUri(), false, false);
                            }
                        }
                        // Runs even when hasItem was false, so setStatus may be called for a key
                        // without an entry.
                        if (containsPlaylist && isPlaying) {
                            // Streaming gives STREAMING over PLAYING; a player neither playing nor
                            // paused leaves the entry unchanged.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(itemId, CacheState.STREAMING);
                                    changes = true;
                                } else {
                                    this.activity.cacheService.setStatus(itemId, CacheState.PLAYING);
                                    changes = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(itemId, CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                int total = this.activity.playlist.size();
                int i = 0;
                while (i < total && !isCancelled()) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        // Same keep-mark rule as above, with the checks joined so getCacheItem
                        // runs only for known keys.
                        if (this.activity.cacheService.hasItem(itemId) && this.activity.cacheService.getCacheItem(itemId).isKept() && (!storageAvailable || !this.activity.isTrackCached(itemId))) {
                            this.activity.cacheService.setKeep(itemId, false);
                            changes = true;
                        }
                    }
                    i++;
                }
            }
        }
        return new Boolean(changes);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!isCancelled() && ((Boolean) result).booleanValue()) {
            // The cast assumes a BaseAdapter; notifyDataSetChanged runs here on the UI thread.
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
