/*
 * Handles binding and unbinding of the audio service for Audio77287. On connect it stores the
 * service, sets bound, refreshes the controls and starts the time blink if the player is paused.
 * It then reconciles playlists: a missing or empty service playlist is replaced by the activity's,
 * and a service playlist that the activity's playlist needs updating from is adopted by the
 * activity and its adapter. A pending autoplay of track 0 runs next, and the mode indicators are
 * refreshed last.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection77287 implements ServiceConnection
{
	final Audio77287 activity;

	AudioServiceConnection77287(Audio77287 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		// Throws ClassCastException if the binder is not a ServiceBinder.
		ServiceBinder b = (ServiceBinder) binder;
		activity.audioService = (AudioService) b.getService();
		activity.bound = true;
		activity.refreshPlaybackControls();
		if(activity.audioService.getPlayerState() == PlayerState.Paused)
			activity.startTimeBlink();
		if(activity.playlist != null && activity.audioService != null)
		{
			Playlist playerPlaylist = activity.audioService.getPlaylist();
			if(playerPlaylist != null && playerPlaylist.size() != 0)
			{
				if(activity.playlist.needsUpdateFrom(playerPlaylist))
				{
					// The service holds a different playlist; switch to it.
					activity.playlist = playerPlaylist;
					activity.audioService.notifyPlaylistChanged();
					activity.audioService.setResumePosition(Audio77287.resumeOnStart);
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if(adapter != null)
						adapter.setPlaylist(playerPlaylist);
				}
			}
			else
			{
				// The service has no playlist yet; hand it this one.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.notifyPlaylistChanged();
				activity.audioService.setResumePosition(Audio77287.resumeOnStart);
			}
			// A pending autoplay starts the first track and is then cleared.
			if(activity.autoPlayPending)
			{
				// Runs after the playlist branches, so track 0 comes from whichever playlist won.
				activity.playTrack(0);
				activity.autoPlayPending = false;
			}
		}
		activity.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		activity.bound = false;
	}

}
