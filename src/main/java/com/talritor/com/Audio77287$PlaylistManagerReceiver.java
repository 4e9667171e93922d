/*
 * Handles the playlist manager service's results for the activity. A loaded or expanded result
 * takes the manager's current playlist, reapplies the repeat and shuffle modes held in
 * preferences, hands the playlist to the service and rebuilds the list and the mode icons. A
 * not-loaded result starts an expansion, whose outcome comes back here as EXPANDED or ERROR; both
 * of those paths hide the refresh spinner. Only the loaded path also saves the playlist and
 * refreshes the playback controls, starting the time blink when the service is paused on this
 * playlist.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77287$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio77287 activity;

	public Audio77287$PlaylistManagerReceiver(final Audio77287 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();
		if ("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, because it compares the service's
			// playlist with the old one. It is true when the service has no playlist or is playing
			// the old one, and false when the service is null.
			boolean updateService = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Modes are read before the swap and written onto the new playlist, so the user's
			// choices outlast whatever modes the loaded copy carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist playlist = Audio77287_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				// syncServicePlaylist keeps the service's current track; the later setPlaylist
				// runs only when updateService is true.
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				// The loaded copy is written back through the manager right away.
				activity.savePlaylist();
				if (updateService)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
				activity.refreshPlaybackControls();
				// Restores the blinking time for a paused track; refreshPlaybackControls alone
				// does not start it.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getPlayerState() == PlayerState.Paused)
				{
					activity.startTimeBlink();
				}
			}
		}
		else if ("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
		{
			// No saved copy could be loaded, so the playlist is built again from the resource
			// arrays.
			activity.expandPlaylist();
		}
		else if ("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
		{
			boolean updateService = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist playlist = Audio77287_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				if (updateService)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}
			// Runs even when the manager has no current playlist, so the spinner never stays on
			// after an expansion ends.
			activity.hideRefreshProgress();
		}
		else if ("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
		{
		}
		else if ("com.talritor.com.Audio77287.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String playlistStatus = intent
					.getStringExtra("com.talritor.com.PlaylistManager.extra.STATUS");
			if (playlistStatus != null)
			{
				// A status name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
				switch (status)
				{
				// Only a failed expansion needs handling here, since the spinner was started by
				// expandPlaylist.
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
