package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the playlist in line with the files on storage
 * and with the state of the player. Returns whether anything changed.
 */
final class CacheRefreshTaskAlt
extends AsyncTask {
    Audio77283 owner;

    CacheRefreshTaskAlt() {
    }

    @Override
    protected final Object doInBackground(Object[] objectArray) {
        boolean bl = false;
        // Without a playlist and a cache service nothing is checked and false is returned.
        if (this.owner.playlist != null && this.owner.audioCacheService != null) {
            boolean bl2 = CacheEnvironment.isStorageReady();
            boolean bl3 = CacheEnvironment.isCachingDisabled();
            // With the player bound, play states are also reconciled; otherwise only cached flags.
            if (this.owner.audioService != null) {
                // The current item counts only when the player holds this playlist; the empty item
                // matches none.
                boolean bl5 = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                AudioItem audioItem = bl5 ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                int n = 0;
                int n2 = this.owner.playlist.size();
                // Cancellation is checked per item so long playlists stop early.
                while (n < n2 && !this.isCancelled()) {
                    AudioItem audioItem2 = this.owner.playlist.get(n);
                    if (audioItem2 != null) {
                        String key = audioItem2.getKey();
                        boolean bl4 = audioItem2.matches(audioItem);
                        if (this.owner.audioCacheService.contains(key)) {
                            CacheItem cacheItem = this.owner.audioCacheService.get(key);
                            // A cached mark is dropped when storage is not ready or the owner's
                            // key check fails.
                            if (cacheItem.isCached() && !(bl2 && Audio77283.access$3400(this.owner, key))) {
                                this.owner.audioCacheService.setCached(key, false);
                                bl = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // While caching is disabled, incomplete remote downloads leave the
                            // queue; the changed flag stays as it was.
                            if (bl3 && cacheState == CacheState.QUEUED) {
                                if (audioItem2.isRemote() && !audioItem2.getDownload().isComplete()) {
                                    this.owner.audioCacheService.setQueued(audioItem2.getKey(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!bl5 || !bl4)) {
                                this.owner.audioCacheService.setState(key, CacheState.STOPPED);
                                bl = true;
                            }
                        }
                        // The current item is marked last, so its live state overrides STOPPED.
                        if (bl5 && bl4) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.audioCacheService.setState(key, CacheState.STREAMING);
                                    bl = true;
                                } else {
                                    this.owner.audioCacheService.setState(key, CacheState.PLAYING);
                                    bl = true;
                                }
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.audioCacheService.setState(key, CacheState.PAUSED);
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
                    AudioItem audioItem3 = this.owner.playlist.get(n2);
                    if (audioItem3 != null) {
                        String key = audioItem3.getKey();
                        // Only the cached flag is checked when the player is not bound.
                        if (this.owner.audioCacheService.contains(key) && this.owner.audioCacheService.get(key).isCached() && !(bl2 && Audio77283.access$3400(this.owner, key))) {
                            this.owner.audioCacheService.setCached(key, false);
                            bl = true;
                        }
                    }
                    ++n2;
                }
            }
        } else {
            if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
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
