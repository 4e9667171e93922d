/*
 * Binds an Audio142874 screen to the playback service. On connect it stores the service, sets
 * serviceBound, refreshes the UI and starts the progress indicator when the service is paused. A
 * non-empty service playlist matching the local one replaces the local object; a null or empty
 * service list receives the local one instead. A pending auto-play then plays track 0, and
 * disconnect only clears serviceBound.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles binding to the playback service.
 * Synchronizes the local playlist with whatever the service is holding.
 */
final class AudioServiceConnection142874 implements ServiceConnection {
    final Audio142874 audio;

    AudioServiceConnection142874(Audio142874 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires a ServiceBinder holding an AudioService; any other binder throws
        // ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updatePlaybackUi();

        if (audio.audioService.getPlayerState() == PlayerState.Paused) {
            audio.startProgressIndicator();
        }

        boolean canSync = (audio.playlist != null) && (audio.audioService != null);
        if (canSync) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            boolean hasItems = (servicePlaylist != null) && (servicePlaylist.size() != 0);

            if (hasItems) {
                // When both lists have items but differ, nothing is changed, and the service keeps
                // playing its own playlist.
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.notifyPlaylistChanged();
                    audio.audioService.setResumePosition(Audio142874.resumeOnStart);
                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.notifyPlaylistChanged();
                audio.audioService.setResumePosition(Audio142874.resumeOnStart);
            }

            // Checked only inside the sync branch, so without a local playlist the flag stays set
            // for a later connect.
            boolean shouldAutoPlay = audio.autoPlayPending;
            if (shouldAutoPlay) {
                audio.playTrack(0);
                audio.autoPlayPending = false;
            }
        }

        audio.updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audio.serviceBound = false;
    }
}
