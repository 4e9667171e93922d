package com.talritor.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and reconciles playlists.
 */
final class PlaybackServiceConnectionC implements ServiceConnection
{
  final Audio77318 activity;

  PlaybackServiceConnectionC(Audio77318 aPlaylist)
  {
    activity = aPlaylist;
  }

  public final void onServiceConnected(ComponentName sname, IBinder service)
  {
    ServiceBinder binder = (ServiceBinder)service;

    activity.audioService = (AudioService)binder.getService();
    activity.bound = true;
    activity.updateControls();
    activity.refreshStatus();

    // Paused service clears the busy state.
    if(activity.audioService.getState() == PlayerState.Paused)
      activity.clearBusyState();

    if((activity.playlist != null) && (activity.audioService != null))
    {
      Playlist loadedPlaylist = activity.audioService.getPlaylist();

      // An empty service adopts the activity's playlist.
      if((loadedPlaylist == null) || (loadedPlaylist.size() == 0))
      {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.reloadPlaylist();
        activity.audioService.setPlayMode(activity.refreshPlayMode());
      }
      else if(activity.playlist.isReplacedBy(loadedPlaylist))
      {
        activity.playlist = loadedPlaylist;
        activity.audioService.reloadPlaylist();
        activity.audioService.setPlayMode(activity.refreshPlayMode());
        activity.refreshPlayMode();

        PlaylistAdapter pa = (PlaylistAdapter)activity.getListAdapter();

        if(pa != null)
          pa.setPlaylist(loadedPlaylist);
      }

      activity.refreshPlayMode();

      // A pending refresh restarts monitoring once playlists match.
      if(activity.refreshPending)
      {
        activity.performCurrentMonitorStart();
        activity.updatePlayer();
      }
    }

    activity.refreshPlaybackControls();
  }

  public final void onServiceDisconnected(ComponentName arg0)
  {
    activity.bound = false;
  }
}
