/*
 * Handles binding and unbinding of the audio service for Audio77318. On connect it stores the
 * service, sets bound and refreshes the controls. It then reconciles the activity's playlist with
 * the service's, runs any pending autoplay and refreshes the shuffle and repeat indicators.
 * Disconnect clears only the bound flag and leaves audioService set.
 */
package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection77318 implements ServiceConnection
{
  final Audio77318 activity;

  AudioServiceConnection77318(Audio77318 activity)
  {
    this.activity = activity;
  }

  public final void onServiceConnected(ComponentName sname, IBinder service)
  {
    // Throws ClassCastException if the binder is not a ServiceBinder.
    ServiceBinder binder = (ServiceBinder)service;

    activity.audioService = (AudioService)binder.getService();
    activity.bound = true;
    activity.updateControls();

    // A paused service makes the time label blink.
    if(activity.audioService.getPlayerState() == PlayerState.Paused)
      activity.progressIndicator.startBlinking();

    if((activity.playlist != null) && (activity.audioService != null))
    {
      Playlist loadedPlaylist = activity.audioService.getPlaylist();

      // A null or empty service playlist takes the activity's playlist. A non-empty one replaces
      // the activity's only when needsUpdateFrom is true, and the list adapter is then repointed
      // so the rows show it.
      if((loadedPlaylist == null) || (loadedPlaylist.size() == 0))
      {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.notifyPlaylistChanged();
        activity.audioService.setResumePosition(Audio77318.resumeOnStart);
      }
      else if(activity.playlist.needsUpdateFrom(loadedPlaylist))
      {
        activity.playlist = loadedPlaylist;
        activity.audioService.notifyPlaylistChanged();
        activity.audioService.setResumePosition(Audio77318.resumeOnStart);

        PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();

        if(adapter != null)
          adapter.setPlaylist(loadedPlaylist);
      }

      // A pending autoplay starts the first track and is then cleared.
      if(activity.autoPlayPending)
      {
        activity.playTrack(0);
        activity.autoPlayPending = false;
      }
    }

    activity.updateShuffleIndicator(activity.getShuffleMode());
    activity.updateRepeatIndicator(activity.getRepeatMode());
  }

  public final void onServiceDisconnected(ComponentName name)
  {
    activity.bound = false;
  }
}
