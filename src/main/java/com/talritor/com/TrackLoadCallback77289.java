package com.talritor.com;

/**
 * Forwards loaded track data to the activity.
 */
final class TrackLoadCallback77289 implements TrackLoadCallback
{
  final Audio77289 activity;
  final AudioItem item;

  TrackLoadCallback77289(Audio77289 aPlaylist, AudioItem aItem)
  {
    activity = aPlaylist;
    item = aItem;
  }

  @Override
  public void onTrackLoaded(TrackMetadata track)
  {
    activity.showTrackInfo(item, track);
  }

  @Override
  public void onLoadError(String url, int code)
  {
    String msg;

    switch(code)
    {
      // Codes -1 and -3 also record the failing url as lastBadUrl.
      case -1:
      case -3:
        activity.lastBadUrl = url;
        msg = "onError: " + code + " for: " + url;
        break;
      default:
        msg = "onError: " + code + " for: " + url;
        break;
    }
  }
}
