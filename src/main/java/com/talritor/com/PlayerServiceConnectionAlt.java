package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player and syncs its playlist with this screen.
 */
final class PlayerServiceConnectionAlt
implements ServiceConnection {
    final Audio77285 owner;

    PlayerServiceConnectionAlt(Audio77285 audio77285) {
        this.owner = audio77285;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.owner.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        this.owner.playerBound = true;
        this.owner.refreshControls();
        Audio77285.access$4000();
        // A paused player gets its paused display restored.
        if (this.owner.audioService.getState() == PlayerState.Paused) {
            Audio77285.access$6800(this.owner);
        }
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist playlist = this.owner.audioService.getPlaylist();
            // An empty player takes this screen's playlist.
            if (playlist == null || playlist.size() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.prepare();
                this.owner.audioService.applyMode(Audio77285.access$4800());
            } else if (this.owner.playlist.needsUpdateFrom(playlist)) {
                this.owner.playlist = playlist;
                this.owner.audioService.prepare();
                this.owner.audioService.applyMode(Audio77285.access$4800());
                Audio77285.access$4800();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.owner.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Audio77285.access$4800();
            // A pending refresh runs only after the playlist is settled.
            if (this.owner.needsRefresh) {
                Audio77285.access$7600(this.owner);
                Audio77285.access$7700(this.owner);
            }
        }
        Audio77285.access$7100(this.owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService keeps its reference.
        this.owner.playerBound = false;
    }
}
