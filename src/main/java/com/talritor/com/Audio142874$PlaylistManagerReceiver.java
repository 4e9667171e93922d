/*
 * Reacts to broadcasts from Audio142874_PlaylistManager about loading, expanding, saving and
 * errors. Both the loaded and the expanded action swap in the manager's current playlist. They
 * keep the activity's stored repeat and shuffle modes, rebind the list and refresh the mode
 * indicators. The playlist goes to the audio service if the service was playing the old playlist
 * or had none. A failed load starts an expansion, and the refresh spinner is hidden when an
 * expansion finishes or reports ERROR_EXPANDING.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Audio142874$PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Audio142874 activity;

		public Audio142874$PlaylistManagerReceiver(Audio142874 activityParam)
		{
			activity = activityParam;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced, because afterwards isSamePlaylist() would
				// compare against the new one.
				boolean updateService =
					(activity.audioService != null &&
							(activity.audioService.getPlaylist() == null ||
									activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				// The modes come from the activity's preferences before the swap, so the new
				// playlist carries the user's settings and not whatever modes it was built with.
				RepeatMode savedRepeatMode = activity.getRepeatMode();
				PlaylistMode savedShuffleMode = activity.getShuffleMode();
				Playlist newPlaylist = Audio142874_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the activity's current playlist, list
				// and service untouched.
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(savedRepeatMode);
					activity.playlist.setPlaylistMode(savedShuffleMode);
					activity.applyPlaylist(activity.playlist);
					ListView listView = activity.getListView();
					activity.refreshList(listView);
					activity.updateIndicators();
					// Only the loaded branch writes the playlist back through savePlaylist; the
					// expanded branch does not call it.
					activity.savePlaylist();
					if (updateService)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
					activity.updatePlaybackUi();
					// A service already paused on this playlist resumes the blinking time display,
					// which the rebuilt UI would otherwise show as steady.
					if (activity.audioService != null && activity.isPlayingPlaylist() &&
							activity.audioService.getPlayerState() == PlayerState.Paused)
					{
						activity.startProgressIndicator();
					}
				}
			}
			else if ("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the playlist is rebuilt from the resource arrays
				// through an expansion request.
				activity.expandPlaylist();
			}
			else if ("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Computed before the playlist field is reassigned, for the same reason as in the
				// loaded branch.
				boolean updateService =
					(activity.audioService != null &&
							(activity.audioService.getPlaylist() == null ||
									activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				RepeatMode savedRepeatMode = activity.getRepeatMode();
				PlaylistMode savedShuffleMode = activity.getShuffleMode();
				Playlist newPlaylist = Audio142874_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(savedRepeatMode);
					activity.playlist.setPlaylistMode(savedShuffleMode);
					activity.applyPlaylist(activity.playlist);
					ListView listView = activity.getListView();
					activity.refreshList(listView);
					activity.updateIndicators();
					if (updateService)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
				}
				// Runs even when the manager has no playlist, so the spinner always ends once the
				// expansion reports back.
				activity.hideProgress();
			}
			else if (!"com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.talritor.com.Audio142874.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action gets here; PLAYLIST_SAVED is registered but needs no
				// handling.
				String status = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws on a name that is not a PlaylistStatus constant. Of all
					// statuses, only ERROR_EXPANDING hides the spinner.
					PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
					switch (loadStatus)
					{
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
