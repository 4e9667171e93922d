/*
 * Binds the Audio77283 screen to AudioService through mService and mBound. Several steps go
 * through static helpers on the screen class that take the owner: the time blink, the first play,
 * clearing the pending flag and refreshing indicators. Playlist reconciling matches the other
 * screens: hand over the screen's playlist when the service's is null or empty, or adopt the
 * service's when needsUpdateFrom says so, and only then run a pending autoplay.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection77283
implements ServiceConnection {
    final Audio77283 owner;

    AudioServiceConnection77283(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast relies on AudioService.onBind returning a ServiceBinder.
        this.owner.mService = (AudioService)((ServiceBinder)iBinder).getService();
        this.owner.mBound = true;
        this.owner.updatePlayerControls();
        Audio77283.isPositionLoggingEnabled();
        if (this.owner.mService.getPlayerState() == PlayerState.Paused) {
            Audio77283.startTimeBlink(this.owner);
        }
        if (this.owner.mPlaylist != null && this.owner.mService != null) {
            Playlist playlist = this.owner.mService.getPlaylist();
            // A null or empty service playlist is replaced by the screen's own instance, which the
            // service keeps.
            if (playlist == null || playlist.size() == 0) {
                this.owner.mService.setPlaylist(this.owner.mPlaylist);
                this.owner.mService.notifyPlaylistChanged();
                this.owner.mService.setResumePosition(Audio77283.sResumeOnStart);
            } else if (this.owner.mPlaylist.needsUpdateFrom(playlist)) {
                this.owner.mPlaylist = playlist;
                this.owner.mService.notifyPlaylistChanged();
                this.owner.mService.setResumePosition(Audio77283.sResumeOnStart);
                Audio77283.isCacheLoggingEnabled();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.owner.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Audio77283.isCacheLoggingEnabled();
            // A pending autoplay starts the first track once the playlist is settled.
            if (this.owner.mAutoPlayPending) {
                // playFirstTrack runs after reconciling, so it plays from the playlist both sides
                // now share.
                Audio77283.playFirstTrack(this.owner);
                Audio77283.clearAutoPlayPending(this.owner);
            }
        }
        // Runs on every connect, whether or not the screen has a playlist.
        Audio77283.refreshIndicators(this.owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; mService keeps its last reference.
        this.owner.mBound = false;
    }
}
