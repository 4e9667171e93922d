package com.talritor.com;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings cached item states in line with the current playlist and playback
final class CacheSyncTask extends AsyncTask {
    Audio77281 audio;

    // Returns whether any cached item state changed
    @Override
    protected Object doInBackground(Object[] params) {
        boolean changed = false;

        // With no playlist or cache service, the task returns false and the list is not refreshed.
        if (audio.playlist == null || audio.audioCacheService == null) {
            // Not ready
            changed = false;
        } else {
            // Read settings
            boolean storageAvailable = AppSettings.isStorageAvailable();
            boolean backgroundCaching = AppSettings.isBackgroundCachingEnabled();

            // With no playback service, nothing can be playing, so only keep flags are cleared.
            if (audio.audioService == null) {
                // Clear "keep" flag on cached items that are not protected
                int itemCount = audio.playlist.size();
                for (int i = 0; i < itemCount; i++) {
                    // A task can be cancelled
                    if (isCancelled()) break;

                    AudioItem item = audio.playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.getUri();
                    if (audio.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                        if (cacheItem.isKept()) {
                            // A kept flag survives only when protection is on and the item is
                            // protected.
                            if (!storageAvailable || !audio.isCached(url)) {
                                audio.audioCacheService.setKeep(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Check if the audioService is playing from playlist
                boolean isPlayingPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

                // set the currently playing item - None if not playing from playlist
                AudioItem playingItem = isPlayingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.emptyItem();

                int itemCount = audio.playlist.size();
                for (int i = 0; i < itemCount; i++) {
                    // A task can be cancelled
                    if (isCancelled()) break;

                    AudioItem item = audio.playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.getUri();

                    boolean isPlaying = item.isSameTrack(playingItem);

                    if (audio.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);

                        // Clear "keep" flag unless the item is protected
                        if (cacheItem.isKept()) {
                            if (!storageAvailable || !audio.isCached(url)) {
                                audio.audioCacheService.setKeep(url, false);
                                changed = true;
                            }
                        }

                        // Check status and fix up if need be
                        CacheState cacheState = cacheItem.getState();

                        // If queued, the item should be downloaded as long as automatic download is on
                        if (backgroundCaching && cacheState == CacheState.QUEUED) {
                            // Only download the item if it has a cache policy
                            if (item.isDownloadable()) {
                                if (!audio.audioCacheService.isCached(item.getUri())) {
                                    audio.audioCacheService.requestDownload(
                                            item.getUri(),
                                            false,
                                            false);
                                }
                            }
                        } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                            // Stop items that are not the currently playing one
                            if (!isPlayingPlaylist || !isPlaying) {
                                audio.audioCacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Always check if this is the current record and fix up if need be
                    if (isPlayingPlaylist && isPlaying) {
                        // Is it playing or paused?
                        if (audio.audioService.isPlaying()) {
                            // Is it streaming
                            if (audio.audioService.isStreaming()) {
                                audio.audioCacheService.setStatus(url, CacheState.STREAMING);
                                changed = true;
                            } else {
                                audio.audioCacheService.setStatus(url, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (audio.audioService.isPaused()) {
                            audio.audioCacheService.setStatus(url, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        }

        // The result is boxed for onPostExecute, which unboxes it again.
        return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The list is redrawn only when something changed and the task was not cancelled.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
    }
}
