/*
 * Handles binding and unbinding of the audio service for Audio77320. On connect it stores the
 * service, sets serviceBound, refreshes the playback UI and makes the progress indicator blink if
 * the player is paused. Playlists are then reconciled in one of two directions, a pending autoplay
 * of track 0 runs, and the shuffle and repeat indicators are refreshed. Disconnect clears only
 * serviceBound.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection77320 implements ServiceConnection {
    final Audio77320 activity;

    AudioServiceConnection77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Throws ClassCastException if the binder is not a ServiceBinder.
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.refreshPlaybackUi();
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.progressIndicator.startBlinking();
        }
        // This block is skipped entirely when the activity has no playlist, so autoplay also waits
        // in that case.
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // Push direction: the service gets the activity's playlist. The else-if is the pull
            // direction, taken only when needsUpdateFrom is true.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.notifyPlaylistChanged();
                this.activity.audioService.setResumePosition(Audio77320.resumeOnStart);
            } else if (this.activity.playlist.needsUpdateFrom(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.notifyPlaylistChanged();
                this.activity.audioService.setResumePosition(Audio77320.resumeOnStart);
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // A requested autoplay starts track 0 only after the playlist is settled.
            if (this.activity.autoPlayPending) {
                this.activity.playTrack(0);
                this.activity.autoPlayPending = false;
            }
        }
        this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.serviceBound = false;
    }
}
