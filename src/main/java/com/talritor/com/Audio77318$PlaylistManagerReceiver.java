/*
 * Applies results from Audio77318_PlaylistManager to the activity. A loaded or expanded playlist
 * is taken from the manager, given the stored shuffle and repeat modes and handed to the service,
 * and the list and mode indicators are redrawn. When no playlist was loaded an expansion is
 * started. The expanded and error branches hide the refresh spinner. syncPlayer is worked out
 * before activity.playlist is replaced, so it compares the service's playlist with the previous
 * one.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77318$PlaylistManagerReceiver extends BroadcastReceiver {
  final Audio77318 activity;

  public Audio77318$PlaylistManagerReceiver(Audio77318 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // true when the service has no playlist or holds one matching the activity's previous
      // playlist; stays false while the service is not bound.
      boolean syncPlayer = false;

      if (activity.audioService != null) {
        if (activity.audioService.getPlaylist() == null) {
          syncPlayer = true;
        } else {

          syncPlayer = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
        }
      }

      RepeatMode repeatMode = activity.getRepeatMode();

      PlaylistMode shuffleMode = activity.getShuffleMode();

      // The manager keeps the playlist statically; a null result leaves the activity's playlist
      // and views unchanged.
      Playlist loadedPlaylist = Audio77318_PlaylistManager.getCurrentPlaylist();

      if (loadedPlaylist != null) {
        activity.playlist = loadedPlaylist;

        // Modes read from preferences before the swap are applied to the loaded playlist, so the
        // stored choice overrides the modes it came with.
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(shuffleMode);

        // syncServicePlaylist carries the service's current track and player state into the new
        // playlist before handing it over.
        activity.syncServicePlaylist(activity.playlist);

        activity.refreshList(activity.getListView());
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        // Only the load branch saves here; expansion requests are sent with SAVE_AFTER_EXPANDING
        // set.
        activity.savePlaylist();

        if (syncPlayer) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.notifyPlaylistChanged();
        }

        activity.updateControls();

        // When the service holds this playlist and is paused, the blinking indicator is started
        // again.
        if (activity.audioService != null &&
                activity.isPlayingPlaylist()) {
          PlayerState playbackState =
                  activity.audioService.getPlayerState();

          if (playbackState == PlayerState.Paused) {
            if (activity.progressIndicator != null) {
              activity.progressIndicator.startBlinking();
            }
          }
        }
      }
    } else if ("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // expandPlaylist builds a fresh playlist and asks the manager to expand it, which later
      // answers with PLAYLIST_EXPANDED or ERROR.
      activity.expandPlaylist();
    } else if ("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      // Same test as the load branch: true when the service has no playlist or one matching the
      // previous activity playlist.
      boolean syncPlayer = false;

      if (activity.audioService != null) {
        if (activity.audioService.getPlaylist() == null) {
          syncPlayer = true;
        } else {

          Playlist playlist = activity.audioService.getPlaylist();
          if (!playlist.isSamePlaylist(activity.playlist)) {
            syncPlayer = false;
          } else {
            syncPlayer = true;
          }
        }
      }

      RepeatMode repeatMode = activity.getRepeatMode();

      PlaylistMode shuffleMode = activity.getShuffleMode();

      Playlist loadedPlaylist = Audio77318_PlaylistManager.getCurrentPlaylist();

      if (loadedPlaylist != null) {
        activity.playlist = loadedPlaylist;

        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(shuffleMode);

        activity.syncServicePlaylist(activity.playlist);

        activity.refreshList(activity.getListView());
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());

        if (syncPlayer) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.notifyPlaylistChanged();
        }
      }

      // The spinner is hidden even when the manager produced no playlist.
      activity.hideRefreshProgress();
    } else if ("com.talritor.com.Audio77318.PlaylistManager.broadcast.ERROR".equals(action)) {
      String statusString =
              intent.getStringExtra("com.talritor.com.PlaylistManager.extra.STATUS");

      // A missing status extra is skipped; an unknown status name makes valueOf throw.
      if (statusString != null) {
        PlaylistStatus status =
                PlaylistStatus.valueOf(statusString);

        switch (status) {
          // Only an expansion error ends the spinner; other statuses have no effect.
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
