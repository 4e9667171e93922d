package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player and syncs its playlist with this screen.
 */
final class PlayerServiceConnection
implements ServiceConnection {
    final Audio77283 owner;

    PlayerServiceConnection(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.owner.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        this.owner.isBound = true;
        this.owner.updatePlayerControls();
        Audio77283.access$4000();
        // A paused player gets its paused display restored on connect.
        if (this.owner.audioService.getState() == PlayerState.Paused) {
            Audio77283.access$6800(this.owner);
        }
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist playlist = this.owner.audioService.getPlaylist();
            // An empty player adopts this screen's playlist.
            if (playlist == null || playlist.size() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.prepare();
                this.owner.audioService.applyMode(Audio77283.access$4800());
            } else if (this.owner.playlist.needsUpdateFrom(playlist)) {
                this.owner.playlist = playlist;
                this.owner.audioService.prepare();
                this.owner.audioService.applyMode(Audio77283.access$4800());
                Audio77283.access$4800();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.owner.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Audio77283.access$4800();
            // A pending list restore runs only once the playlist is settled.
            if (this.owner.needsListRestore) {
                Audio77283.access$7600(this.owner);
                Audio77283.access$7700(this.owner);
            }
        }
        Audio77283.access$7100(this.owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.owner.isBound = false;
    }
}
