/*
 * setTrackInfo fills the fields from the item and metadata. The scroll offset of 0 and the showing
 * flag are set before DIALOG_TRACK_INFO_ID replaces DIALOG_GETTING_TRACK_INFO, so the new dialog
 * reads them.
 */
package com.talritor.com;

/**
 * Shows the track-info dialog for a loaded track.
 */
final class TrackLoadRunnable77318 implements Runnable
{
  final Audio77318 activity;
  final AudioItem item;
  final TrackMetadata metadata;

  TrackLoadRunnable77318(Audio77318 activity, AudioItem item, TrackMetadata metadata)
  {
    this.activity = activity;
    this.item = item;
    this.metadata = metadata;
  }

  public final void run()
  {
    activity.removeDialog(Audio77318.DIALOG_GETTING_TRACK_INFO);
    activity.setTrackInfo(item, metadata);
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio77318.DIALOG_TRACK_INFO_ID);
  }
}
