/*
 * Reacts to the playlist manager's broadcasts for an Audio77246 activity. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given the stored repeat and
 * shuffle modes, installed as the activity's playlist, synced with the audio service and shown. A
 * load also saves the playlist, refreshes the playback UI and restarts pause blinking. A failed
 * load falls back to expanding the playlist, and an expansion error hides the progress indicator.
 * The saved action is matched but does nothing.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77246$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Final and set by the constructor; all handling reads and replaces fields of this activity.
     */
    final Audio77246 activity;

    public Audio77246$PlaylistManagerReceiver(final Audio77246 activity) {
        this.activity = activity;
    }

    /**
     * Same rule as state parsing: null or a name that is not a PlaylistStatus constant gives null,
     * which skips the error switch.
     */
    private static PlaylistStatus parseStatus(final String statusString) {
        if (statusString == null) {
            return null;
        }
        try {
            return PlaylistStatus.valueOf(statusString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if ("com.talritor.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Must be decided before activity.playlist is replaced below, since the check compares
            // the service's playlist with the activity's previous playlist.
            boolean updateService = true;
            // updateService stays on when the service has no playlist or is playing the same playlist
            // as the activity. A null audioService also turns it off, which guards the direct
            // calls further down.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                updateService = false;
            }
            // The modes come from the activity's stored preferences, which default to OFF and
            // SEQUENTIAL, so a loaded playlist takes the user's current choice rather than
            // whatever modes it carried.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlaylistMode shuffleMode = activity.getShuffleMode();
            final Playlist loadedPlaylist = Audio77246_PlaylistManager.getCurrentPlaylist();
            // When the manager holds no current playlist, nothing is installed, saved or
            // refreshed.
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                // syncServicePlaylist carries the service's current index and player state over to
                // the new playlist, so the track being played stays selected after the swap.
                activity.syncServicePlaylist(activity.playlist);
                // The adapter is pointed at the new playlist and the saved list position is
                // restored; this is also where a pending autoplay can start track 0.
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                // The load result is written back under the same file name through the manager,
                // with the new modes.
                activity.savePlaylist();
                if (updateService) {
                    // audioService is non-null here, because updateService is true only when the
                    // service exists.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.updatePlaybackUi();
                // Blinking is restarted because the refreshed UI may find the service already
                // paused on this playlist.
                if (activity.audioService != null && activity.isPlayingCurrentPlaylist()
                        && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    activity.startTimeBlink();
                }
            }
        } else if ("com.talritor.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load rebuilds the playlist from the resource arrays through expandPlaylist,
            // which also shows the progress indicator.
            activity.expandPlaylist();
        } else if ("com.talritor.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.talritor.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same updateService rule as for a load, again taken before the playlist is replaced.
            boolean updateService = true;
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                updateService = false;
            }
            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlaylistMode shuffleMode = activity.getShuffleMode();
            final Playlist loadedPlaylist = Audio77246_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            // Hidden even when no playlist arrived, so the spinner started by expandPlaylist
            // always ends here.
            activity.hideProgressIndicator();
        } else if ("com.talritor.com.Audio77246.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING has a visible effect, ending the expansion spinner; other
            // statuses and a missing or unknown status are ignored.
            final String statusString = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.STATUS");
            final PlaylistStatus status = parseStatus(statusString);
            if (status != null) {
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideProgressIndicator();
                    break;
                default:
                    break;
                }
            }
        }
    }

}
