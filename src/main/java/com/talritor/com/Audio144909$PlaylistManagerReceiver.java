/*
 * Applies playlist-manager results to the activity. On a loaded or expanded playlist it takes the
 * manager's current playlist, reapplies the stored repeat and shuffle modes, syncs the service,
 * and refreshes the list and mode indicators. When the service held no playlist or the activity's
 * previous one, it also hands the new playlist to the service. A load that found nothing starts an
 * expansion, and an expansion error stops the refresh spinner. It works through the activity's
 * package-private fields and methods, and the activity registers it only between onStart and
 * onStop.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio144909$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio144909 activity;

    public Audio144909$PlaylistManagerReceiver(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if ("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it asks whether the service held
            // no playlist or the one the activity showed before this result; after the swap the
            // comparison would use the new playlist.
            boolean updateService = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist));

            // The modes come from the activity's stored preferences and override whatever the
            // manager's playlist carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();

            // A null current playlist skips every update on this path.
            Playlist currentPlaylist = Audio144909_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateModeIndicators();
                // Only the loaded path asks the manager to save the playlist again.
                activity.savePlaylist();

                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }

                activity.updateSeekBar();
                // After updateSeekBar, a track that is paused gets its elapsed-time blink back.
                if ((activity.audioService != null) && activity.isPlaylistPlaying()
                        && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    activity.startTimeBlink();
                }
            }

        } else if ("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing was loaded, so the playlist is rebuilt and expanded, which shows the refresh
            // spinner again.
            activity.expandPlaylist();

        } else if ("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist)
            );

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();

            Playlist currentPlaylist = Audio144909_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateModeIndicators();
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            // The spinner is hidden whether or not a playlist came back.
            activity.hideRefreshProgress();

        } else if ("com.talritor.com.Audio144909.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // The status extra must be the exact name of a PlaylistStatus constant; valueOf
                // throws otherwise. Only ERROR_EXPANDING has any effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
