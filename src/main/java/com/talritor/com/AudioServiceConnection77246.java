/*
 * Binds the Audio77246 screen to AudioService. On connect it stores the service in audioService,
 * sets serviceConnected, calls updatePlaybackUi and starts the time blink if the service is
 * paused. When the screen has a playlist, it either hands it to a service whose playlist is null
 * or empty, or adopts the service's playlist when needsUpdateFrom says so. Only after that does a
 * pending autoplay start track 0. Disconnect clears serviceConnected alone.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection77246
implements ServiceConnection {
    final Audio77246 owner;

    AudioServiceConnection77246(Audio77246 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast holds because AudioService.onBind returns a ServiceBinder for itself.
        this.owner.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        this.owner.serviceConnected = true;
        this.owner.updatePlaybackUi();
        if (this.owner.audioService.getPlayerState() == PlayerState.Paused) {
            this.owner.startTimeBlink();
        }
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist playlist = this.owner.audioService.getPlaylist();
            // An empty service playlist counts as none, so the screen's playlist replaces it.
            if (playlist == null || playlist.size() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.notifyPlaylistChanged();
                this.owner.audioService.setResumePosition(Audio77246.resumeOnStart);
            } else if (this.owner.playlist.needsUpdateFrom(playlist)) {
                // The screen switches to the service's instance so that later changes reach the
                // player. The adapter is updated too, so the list shows the same object.
                this.owner.playlist = playlist;
                this.owner.audioService.notifyPlaylistChanged();
                this.owner.audioService.setResumePosition(Audio77246.resumeOnStart);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.owner.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // The pending first play runs only after the playlist is settled.
            if (this.owner.autoPlayPending) {
                // The first play waits until the service holds the settled playlist, and the flag
                // is cleared afterwards.
                this.owner.playTrackAt(0);
                this.owner.autoPlayPending = false;
            }
        }
        // Runs on every connect, even when the screen has no playlist.
        this.owner.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // audioService is not cleared.
        this.owner.serviceConnected = false;
    }
}
