/*
 * Walks the owning screen's playlist on a worker thread, comparing each item with the cache
 * service and the player, then notifies the list adapter on the UI thread. The task reads the
 * screen's playlist, cacheService and audioService fields. Per item it may clear a keep mark,
 * request a download, stop an entry the player has left, or mark the current track PLAYING,
 * STREAMING or PAUSED. Every change except a download request sets the Boolean that onPostExecute
 * reads.
 */
package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask77318 extends AsyncTask<Object, Object, Object> {
    /**
     * Set before execute; both callbacks dereference it without a null check.
     */
    Audio77318 activity;

    // Brings the cache entries' states in line with the player; the result tells whether the list needs a redraw.
    @Override
    protected final Object doInBackground(Object... params) {
        // Playlist and cacheService must both be non-null; otherwise the task returns false and
        // nothing is redrawn.
        if (!(this.activity.playlist == null || this.activity.cacheService == null)) {
            boolean result = false;
            boolean storageAvailable = AppSettings.isStorageAvailable();
            boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();
            int i;
            AudioItem item;
            String uri;
            CacheItem itemStatus;
            boolean cachedSame;
            if (this.activity.audioService != null) {
                // True only when the player's playlist is this screen's playlist; when false, no
                // item gets a playback status and a PLAYING or STREAMING entry becomes STOPPED.
                boolean currentPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = currentPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                i = 0;
                int playlistSize = this.activity.playlist.size();
                // playlistSize is read once; a cancel ends the walk after the current item,
                // leaving later entries as they were.
                while (i < playlistSize && !isCancelled()) {
                    item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        CacheState status;
                        boolean keep;
                        uri = item.getUri();
                        // Together with currentPlaying, this chooses between stopping an entry
                        // below and setting its playback status further down.
                        cachedSame = item.isSameTrack(currentItem);
                        if (this.activity.cacheService.hasItem(uri)) {
                            itemStatus = this.activity.cacheService.getCacheItem(uri);
                            // A kept mark stays only when storage is available and the item's file
                            // is cached. Any other case clears it and asks for a redraw.
                            if (itemStatus.isKept()) {
                                keep = (storageAvailable && this.activity.isCached(uri));
                                if (!keep) {
                                    this.activity.cacheService.setKeep(uri, false);
                                    result = true;
                                }
                            }
                            // The state comes from the CacheItem fetched before any setKeep here.
                            // A QUEUED entry with background caching off reaches the else-if below
                            // and is left unchanged.
                            status = itemStatus.getState();
                            // With background caching on, a queued entry gets a download request,
                            // unless the item cannot be downloaded or is already cached.
                            if (backgroundCaching && status == CacheState.QUEUED) {
                                if (item.isDownloadable() && !this.activity.isCached(item.getUri())) {
                                    this.activity.cacheService.requestDownload(item.getUri(), false, false);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // Example: with the player on another playlist, currentPlaying is
                                // false, so a PLAYING entry is set to STOPPED even if it matches
                                // the player's track.
                                if (!currentPlaying || !cachedSame) {
                                    this.activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // Checked even when the cache service has no entry for uri, so setStatus
                        // can be called for a key hasItem rejected.
                        if (currentPlaying && cachedSame) {
                            // Streaming takes STREAMING over PLAYING; a player neither playing nor
                            // paused leaves the status untouched.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    result = true;
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    result = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // With no player bound, only keep marks are rechecked; statuses and downloads stay
                // as they are.
                i = 0;
                int playlistSize = this.activity.playlist.size();
                while (i < playlistSize && !isCancelled()) {
                    item = this.activity.playlist.getItem(i);
                    String key;
                    if (item != null) {
                        key = item.getUri();
                        if (this.activity.cacheService.hasItem(key)) {
                            itemStatus = this.activity.cacheService.getCacheItem(key);
                            if (itemStatus.isKept()) {
                                boolean keep = (storageAvailable && this.activity.isCached(key));
                                if (!keep) {
                                    this.activity.cacheService.setKeep(key, false);
                                    result = true;
                                }
                            }
                        }
                    }
                    i++;
                }
            }
            return new Boolean(result);
        }
        if (this.activity.playlist != null) {
            AudioCacheService audioCacheService = this.activity.cacheService;
        }
        // Reached when playlist or cacheService is null; no redraw follows.
        return new Boolean(false);
    }

    @Override
    protected final void onPostExecute(Object value) {
        // A cancelled task skips the redraw; the cast relies on doInBackground's Boolean result.
        if (!isCancelled() && ((Boolean) value).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
