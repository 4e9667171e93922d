/*
 * Binds the Audio144909 screen to AudioService. On connect it stores the service, marks it bound
 * and refreshes the screen, then reconciles the two playlists before any pending first play runs.
 * If the service's playlist is null or empty, the screen's is handed over. If the screen's
 * needsUpdateFrom reports the service's as newer, the screen adopts that instance and its list
 * adapter is pointed at it. Disconnect only clears the bound flag.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection144909 implements ServiceConnection {
    final Audio144909 activity;

    AudioServiceConnection144909(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Playlist servicePlaylist;
        PlaylistAdapter adapter;
        // The cast matches AudioService.onBind, which returns a ServiceBinder wrapping the
        // service.
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        // A paused service starts the time blink as soon as the connection is made.
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.startTimeBlink();
        }
        // Reconciling is skipped when the screen has no playlist of its own.
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            servicePlaylist = this.activity.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (this.activity.playlist.needsUpdateFrom(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    // notifyPlaylistChanged copies the service's player state into the adopted
                    // playlist. resumeOnStart affects only the next play command, since the
                    // service resets its flag after each command.
                    this.activity.audioService.notifyPlaylistChanged();
                    this.activity.audioService.setResumePosition(Audio144909.resumeOnStart);
                    adapter = (PlaylistAdapter) this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // The service keeps this very instance, so the screen and the service share one
                // playlist from here on.
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.notifyPlaylistChanged();
                this.activity.audioService.setResumePosition(Audio144909.resumeOnStart);
            }
            // The pending first play runs only after the playlist is settled.
            if (this.activity.autoPlayPending) {
                // The flag is cleared only after the call, once the playlist has been handed over
                // or adopted.
                this.activity.playTrack(0);
                this.activity.autoPlayPending = false;
            }
        }
        // Runs on every connect, including when the screen has no playlist.
        this.activity.updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // audioService keeps its last reference; only the flag says whether it is bound.
        this.activity.serviceBound = false;
    }
}
