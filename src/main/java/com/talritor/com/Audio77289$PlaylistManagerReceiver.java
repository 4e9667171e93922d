/*
 * Turns the playlist manager's broadcasts into updates of the activity's playlist, list view, mode
 * indicators and bound service. A load or an expand takes the manager's static current playlist,
 * reapplies the shuffle and repeat modes stored in preferences, and hands the playlist to the
 * service. The service is then also told about the new playlist, but only if it had none or was
 * playing the old one. A failed load starts an expansion. An expansion error of type
 * ERROR_EXPANDING stops the refresh progress.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77289$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio77289 activity;
	
	public Audio77289$PlaylistManagerReceiver(Audio77289 audio) {
		super();
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if ("com.talritor.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
		{
			// remember whether the service plays our playlist so we can hand it the new one
			boolean updateService = false;
			// This is decided before activity.playlist is replaced, because the comparison must
			// use the playlist the activity had until now.
			if (activity.audioService != null) {
				if (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					updateService = true;
				}
			}
			// The modes come from preferences, so any modes saved inside the loaded playlist are
			// overridden.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode(); 
			Playlist playlist = Audio77289_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// This keeps the service's current track index and player state where the service
				// playlist matches.
				activity.restoreServicePlaylist(activity.playlist);
				// make sure the complete playlist is updated
				activity.updateListView(activity.getListView());
		        activity.updateShuffleIndicator(activity.getPlaylistMode()); 
		        activity.updateRepeatIndicator(activity.getRepeatMode());
		        // The loaded playlist is saved back through the manager, whose PLAYLIST_SAVED
		        // answer is ignored.
		        activity.savePlaylist();
	            
	            if (updateService) {
	                activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.notifyPlaylistChanged();
	            }
				activity.updateControls();
				// If the service is already paused on this playlist, no STATE_CHANGED may arrive,
				// so the paused blinking is started here.
				if (activity.audioService != null) {
					if (activity.isPlayingPlaylist()) {
						if (activity.audioService.getPlayerState() == PlayerState.Paused) {
				        	if (activity.progressIndicator != null) {
				        		activity.progressIndicator.startBlinking();
				        	}
						}
					}
				}
			}
        } else if ("com.talritor.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// nothing saved yet: build the playlist
			activity.expandPlaylist();

		} else if ("com.talritor.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same steps as a load, except that nothing is saved here and progress is hidden even
			// when the manager has no playlist.
			boolean updateService = false;
			if (activity.audioService != null) {
				if (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					updateService = true;
				}
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode(); 
			Playlist playlist = Audio77289_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.restoreServicePlaylist(activity.playlist);
				// make sure the complete playlist is updated
				activity.updateListView(activity.getListView());
		        activity.updateShuffleIndicator(activity.getPlaylistMode()); 
		        activity.updateRepeatIndicator(activity.getRepeatMode());
	            
	            if (updateService) {
	                activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.notifyPlaylistChanged();
	            }
			} 
			// This stops the refresh action's spinner that expandPlaylist started.
			activity.hideProgress();  
		} else if ("com.talritor.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do
		} else if ("com.talritor.com.Audio77289.PlaylistManager.broadcast.ERROR".equals(action)) {
			
			String statusString = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on a status name that PlaylistStatus does not define.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
	    				// Only an expansion error needs the spinner removed, and other statuses
	    				// are ignored.
	    				activity.hideProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
