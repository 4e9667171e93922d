/*
 * The progress dialog (id 3) is removed first. setTrackInfo then fills the screen's fields from
 * the item and metadata, and the scroll offset goes back to 0 so the info dialog (id 2) opens at
 * its top.
 */
package com.talritor.com;

/**
 * Shows the track-info dialog for a loaded track.
 */
final class TrackLoadRunnable77289 implements Runnable
{
  final Audio77289 activity;
  final AudioItem item;
  final TrackMetadata loadedTrack;

  TrackLoadRunnable77289(Audio77289 audio77289, AudioItem aItem, TrackMetadata aResult)
  {
    activity = audio77289;
    item = aItem;
    loadedTrack = aResult;
  }

  public final void run()
  {
    activity.removeDialog(3);
    activity.setTrackInfo(item, loadedTrack);
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
