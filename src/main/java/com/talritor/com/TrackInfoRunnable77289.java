/*
 * Opens the info dialog (id 2) for an item whose tags were not read. The progress dialog (id 3)
 * goes, and the pending item and load task are cleared first. Only title and description carry
 * values.
 */
package com.talritor.com;

final class TrackInfoRunnable77289 implements Runnable
{
  final Audio77289 activity;
  final AudioItem item;

  TrackInfoRunnable77289(Audio77289 audio77289, AudioItem aItem)
  {
    activity = audio77289;
    item = aItem;
  }

  public final void run()
  {
    activity.removeDialog(3);

    activity.pendingItem = null;
    activity.loadTask = null;

    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
