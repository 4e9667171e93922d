/*
 * Called with the result of reading one item's tags. It closes dialog 3, clears pendingItem and
 * loadTask, copies the title, description and tags into the screen's track-info fields, and resets
 * the scroll offset to 0 before opening dialog 2.
 */
package com.talritor.com;

final class TrackInfoCallback77289 implements TrackInfoListener
{
  final Audio77289 activity;
  final AudioItem item;

  TrackInfoCallback77289(Audio77289 audio77289, AudioItem aItem)
  {
    activity = audio77289;
    item = aItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    activity.removeDialog(3);

    activity.pendingItem = null;

    activity.trackInfoTitle = item.getTitle();

    // When the read fails, the three tags are blanked. A successful read can still leave a missing
    // tag null.
    if(trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.getArtist();
      activity.trackInfoAlbum = trackInfo.getAlbum();
      activity.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.loadTask = null;
    activity.showDialog(2);
  }
}
