/*
 * Reacts to the playlist manager service's broadcasts about loading, expanding, saving and errors.
 * On a load or an expansion it takes the manager's static current playlist, puts the shuffle and
 * repeat modes from preferences back on it, syncs it with AudioService, and refreshes the list and
 * the indicators. A failed load starts an expansion. The progress indicator is hidden when an
 * expansion ends, both with a result and with an ERROR_EXPANDING status.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77283$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio77283 activity;
    
    public Audio77283$PlaylistManagerReceiver(Audio77283 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.talritor.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // needReload is decided before mPlaylist is replaced, so the comparison is with the
            // playlist the activity showed until now. For example, a bound service with no
            // playlist gives true. A service playlist that isSamePlaylist rejects gives false, and
            // the service keeps its own playlist.
            boolean needReload = true;
            if (activity.mService == null) {
                needReload = false;
            }
            else {
                Playlist p = activity.mService.getPlaylist();
                if (p != null && !p.isSamePlaylist(activity.mPlaylist)) {
                    needReload = false;
                }
            }
            
            //
            // If the user has chosen a non-default repeat mode, manually set it
            // again as the one from the XML file might be stale.
            //
            RepeatMode savedRepeatMode = activity.getRepeatMode();
            PlaylistMode savedPlaylistMode = activity.getPlaylistMode();

            // A null current playlist skips every update below, and the activity keeps its old
            // playlist.
            Playlist playlist = Audio77283_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.mPlaylist = playlist;
                activity.mPlaylist.setRepeatMode(savedRepeatMode);
                activity.mPlaylist.setPlaylistMode(savedPlaylistMode);
                Audio77283.syncServicePlaylist(activity, activity.mPlaylist);
                // The adapter is refreshed after the sync, so that a pending auto-play in
                // updateListAdapter compares against the service playlist it now holds.
                Audio77283.refreshListAdapter(activity, activity.getListView());
                Audio77283.refreshIndicators(activity);
                
                //
                // Now's a good time to save the current playlist.
                //
                activity.savePlaylist();
                
                //
                // If the service has no playlist or is playing one from the
                // same source, hand it this playlist.
                //
                if (needReload) {
                    activity.mService.setPlaylist(activity.mPlaylist);
                    activity.mService.notifyPlaylistChanged();
                }
                
                Audio77283.isStateLoggingEnabled();
                activity.updatePlayerControls();
                Audio77283.isPositionLoggingEnabled();
                // The elapsed time starts blinking only when a paused track belongs to this same
                // playlist, and only after the controls have been rebuilt.
                if (activity.mService != null && activity.isPlayingPlaylist() && activity.mService.getPlayerState() == PlayerState.Paused) {
                    Audio77283.startTimeBlink(activity);
                }
                Audio77283.isCacheLoggingEnabled();
            }
        }
        else if ("com.talritor.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved playlist was usable, so one is built again by expansion. The result comes
            // back later as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        }
        else if ("com.talritor.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // The steps match PLAYLIST_LOADED, except that nothing is saved here: expandPlaylist
            // already asks the manager to save after expanding.
            boolean needReload = true;
            if (activity.mService == null) {
                needReload = false;
            }
            else {
                Playlist p = activity.mService.getPlaylist();
                if (p != null && !p.isSamePlaylist(activity.mPlaylist)) {
                    needReload = false;
                }
            }

            //
            // If the user has chosen a non-default repeat mode, manually set it
            // again as the one from the XML file might be stale.
            //
            RepeatMode savedRepeatMode = activity.getRepeatMode();
            PlaylistMode savedPlaylistMode = activity.getPlaylistMode();

            Playlist playlist = Audio77283_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.mPlaylist = playlist;
                activity.mPlaylist.setRepeatMode(savedRepeatMode);
                activity.mPlaylist.setPlaylistMode(savedPlaylistMode);
                Audio77283.syncServicePlaylist(activity, activity.mPlaylist);
                Audio77283.refreshListAdapter(activity, activity.getListView());
                Audio77283.refreshIndicators(activity);
                
                //
                // If the service has no playlist or is playing one from the
                // same source, hand it this playlist.
                //
                if (needReload) {
                    activity.mService.setPlaylist(activity.mPlaylist);
                    activity.mService.notifyPlaylistChanged();
                }
                
                Audio77283.isCacheLoggingEnabled();
            }

            // This runs even when no playlist came back, so the spinner still stops after an
            // expansion.
            activity.hideProgressIndicator();
        }
        else if ("com.talritor.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.talritor.com.Audio77283.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.STATUS");
            if (status != null) {
                // STATUS must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING needs action here: it clears the spinner that expandPlaylist
                // started.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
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
