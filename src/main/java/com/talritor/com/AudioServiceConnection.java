/*
 * Binds an Audio77281 screen to the playback service. On connect it stores the service, marks the
 * screen connected, refreshes the UI and reconciles the two playlists. If the service holds a
 * non-empty playlist matching the local one, the screen adopts the service's object; if the
 * service's list is null or empty, the local list is pushed to the service. A pending auto-play
 * then starts track 0, and disconnect only clears the connected flag.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles binding to the playback service.
 * Synchronizes the local playlist with whatever the service is holding.
 */
final class AudioServiceConnection implements ServiceConnection {
    final Audio77281 audio;

    AudioServiceConnection(Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the binder is a ServiceBinder wrapping an AudioService; any other binder throws
        // ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceConnected = true;
        audio.refreshPlaybackUi();

        // A paused service starts the time blink as soon as the connection is made.
        if (audio.audioService.getPlayerState() == PlayerState.Paused) {
            audio.startTimeBlink();
        }

        boolean canSync = (audio.playlist != null) && (audio.audioService != null);
        if (canSync) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            boolean hasItems = (servicePlaylist != null) && (servicePlaylist.size() != 0);

            if (hasItems) {
                // A non-empty service playlist that differs from the local one is left alone on
                // both sides, so the service keeps its own list.
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.notifyPlaylistChanged();
                    audio.audioService.setResumePosition(Audio77281.resumeOnStart);
                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.notifyPlaylistChanged();
                audio.audioService.setResumePosition(Audio77281.resumeOnStart);
            }

            // Runs after the sync and only when a local playlist exists. The flag is cleared so a
            // later reconnect does not start track 0 again.
            if (audio.autoPlayPending) {
                audio.playTrack(0);
                audio.autoPlayPending = false;
            }
        }

        audio.updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audio.serviceConnected = false;
    }
}
