/*
 * Applies the playlist manager's results to the audio activity. A loaded or expanded playlist is
 * taken from the manager's static current playlist and gets the stored repeat and shuffle modes.
 * It is then handed to the service and bound to the list. A loaded playlist is also saved back and
 * the playback UI refreshed. A failed load starts an expansion, and an expansion error hides the
 * spinner.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77281$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio77281 activity;

	public Audio77281$PlaylistManagerReceiver(final Audio77281 pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean updateService = true;
			// Decided before the activity's playlist is replaced, so it compares the service's
			// playlist with the one shown until now. The service is updated unless it is unbound
			// or plays a different playlist; with no service playlist at all it is updated.
			if (this.activity.audioService == null
					|| (this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
				updateService = false;
			}
			// Modes are read from preferences, so the user's stored choices are applied to the new
			// playlist.
			final RepeatMode repeatMode = this.activity.getRepeatMode();
			final PlaylistMode shuffleMode = this.activity.getShuffleMode();
			final Playlist loadedPlaylist = Audio77281_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(shuffleMode);
				// Keeps the service on its current track when it is playing this same playlist.
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.bindListAdapter(this.activity.getListView());
				this.activity.updateModeIndicators();
				// The loaded playlist is written back through the manager's SAVE action.
				this.activity.savePlaylist();
				// the service takes the new playlist
				if (updateService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.notifyPlaylistChanged();
				}
				this.activity.refreshPlaybackUi();
				// A paused service playing this playlist gets its time blinking again, since
				// refreshPlaybackUi does not start the blink.
				if (this.activity.audioService != null) {
					if (this.activity.isPlayingCurrentPlaylist()) {
						final PlayerState state = this.activity.audioService.getPlayerState();
						if (state == PlayerState.Paused) {
							this.activity.startTimeBlink();
						}
					}
				}
			}
		} else if ("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no loaded playlist, an expansion of the track resources is started instead.
			this.activity.expandPlaylist();
		} else if ("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do once the playlist is saved
		} else if ("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean updateService = true;
			if (this.activity.audioService == null
					|| (this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
				updateService = false;
			}
			final RepeatMode repeatMode = this.activity.getRepeatMode();
			final PlaylistMode shuffleMode = this.activity.getShuffleMode();
			final Playlist expandedPlaylist = Audio77281_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				this.activity.playlist = expandedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(shuffleMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.bindListAdapter(this.activity.getListView());
				this.activity.updateModeIndicators();
				// the service takes the new playlist
				if (updateService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.notifyPlaylistChanged();
				}
			}
			// The spinner is hidden even when the manager has no playlist to hand over.
			this.activity.hideExpandingProgress();
		} else if ("com.talritor.com.Audio77281.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusText = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// An unknown status name makes valueOf throw; only ERROR_EXPANDING leads to an
				// action.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING:
					this.activity.hideExpandingProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
