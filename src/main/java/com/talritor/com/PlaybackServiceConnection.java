package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and adopts its playlist when it comes from the same source.
 */
final class PlaybackServiceConnection implements ServiceConnection {
    final Audio144909 activity;

    PlaybackServiceConnection(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Playlist servicePlaylist;
        PlaylistAdapter adapter;
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        // A paused service is resumed as soon as the connection is made.
        Audio144909.refreshPlaybackState();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio144909.resumePlayback(this.activity);
        }
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            servicePlaylist = this.activity.audioService.getPlaylist();
            // A service with no playlist or an empty one is given this activity's playlist
            // instead.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // A non-empty playlist from another source is kept on the service and not adopted.
                if (this.activity.playlist.hasSameSource(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.refresh();
                    this.activity.audioService.updatePlaylistState(Audio144909.syncPlaylistState());
                    Audio144909.syncPlaylistState();
                    adapter = (PlaylistAdapter) this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.updatePlaylistState(Audio144909.syncPlaylistState());
            }
            Audio144909.syncPlaylistState();
            // Pending selection and scroll are applied only after the playlist is settled.
            if (this.activity.needsListRestore) {
                Audio144909.applyPendingSelection(this.activity);
                Audio144909.applyPendingScroll(this.activity);
            }
        }
        Audio144909.updateControls(this.activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears the bound flag only; the service field keeps its last value.
        this.activity.serviceBound = false;
    }
}
