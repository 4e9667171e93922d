/*
 * Handles binding and unbinding of the audio service for Audio77289. On connect it stores the
 * service, sets isBound, refreshes the controls and makes the progress indicator blink if the
 * player is paused. It then reconciles playlists, starts a pending autoplay of track 0, and
 * refreshes the shuffle and repeat indicators from the activity's modes. Disconnect clears only
 * isBound.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection77289 implements ServiceConnection
{
  final Audio77289 activity;

  AudioServiceConnection77289(Audio77289 audio77289)
  {
    activity = audio77289;
  }

  public final void onServiceConnected(ComponentName sname, IBinder service)
  {
    ServiceBinder binder = (ServiceBinder)service;

    activity.audioService = (AudioService)binder.getService();
    activity.isBound = true;
    activity.updateControls();

    if(activity.audioService.getPlayerState() == PlayerState.Paused)
      activity.progressIndicator.startBlinking();

    if((activity.playlist != null) && (activity.audioService != null))
    {
      Playlist loadedPlaylist = activity.audioService.getPlaylist();

      // If the service playlist is missing or empty, the activity's playlist is pushed to the
      // service. Otherwise the activity adopts the service's playlist only when needsUpdateFrom is
      // true, so a matching playlist changes nothing.
      if((loadedPlaylist == null) || (loadedPlaylist.size() == 0))
      {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.notifyPlaylistChanged();
        activity.audioService.setResumePosition(Audio77289.resumeOnStart);
      }
      else if(activity.playlist.needsUpdateFrom(loadedPlaylist))
      {
        activity.playlist = loadedPlaylist;
        activity.audioService.notifyPlaylistChanged();
        activity.audioService.setResumePosition(Audio77289.resumeOnStart);

        PlaylistAdapter pa = (PlaylistAdapter)activity.getListAdapter();

        if(pa != null)
          pa.setPlaylist(loadedPlaylist);
      }

      // A pending autoplay starts the first track once the playlist is settled.
      if(activity.autoPlayPending)
      {
        activity.playTrack(0);
        activity.autoPlayPending = false;
      }
    }

    activity.updateShuffleIndicator(activity.getPlaylistMode());
    activity.updateRepeatIndicator(activity.getRepeatMode());
  }

  public final void onServiceDisconnected(ComponentName name)
  {
    // audioService keeps its last reference here.
    activity.isBound = false;
  }
}
