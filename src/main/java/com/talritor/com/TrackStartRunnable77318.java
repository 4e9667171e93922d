package com.talritor.com;

/**
 * Shows the track-info dialog for a loaded track, then starts async work for its key.
 */
final class TrackStartRunnable77318 implements Runnable
{
  final Audio77318 activity;
  final AudioItem item;
  final TrackMetadata loadedTrack;

  TrackStartRunnable77318(Audio77318 aPlaylist, AudioItem aItem, TrackMetadata aResult)
  {
    activity = aPlaylist;
    item = aItem;
    loadedTrack = aResult;
  }

  public final void run()
  {
    // Progress dialog 3 goes before dialog 2 is shown.
    activity.removeDialog(3);
    activity.setTrackInfo(item, loadedTrack);
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
