/*
 * Routes an HtmlFetchTask result for one item. Loaded metadata, including the
 * TrackMetadata.empty() sent after an error, goes straight to the screen's showTrackInfo. An error
 * itself can only update lastBadUrl.
 */
package com.talritor.com;

final class TrackLoadCallback77289 implements TrackLoadCallback
{
  final Audio77289 activity;
  final AudioItem item;

  TrackLoadCallback77289(Audio77289 audio77289, AudioItem aItem)
  {
    activity = audio77289;
    item = aItem;
  }

  @Override
  public void onTrackLoaded(TrackMetadata track)
  {
    activity.showTrackInfo(item, track);
  }

  @Override
  public void onLoadError(String url, int statusCode)
  {
    switch(statusCode)
    {
      // Codes -1 and -3 record the failing url as lastBadUrl; other codes are ignored.
      case -1:
      case -3:
        activity.lastBadUrl = url;
        break;
      default:
        break;
    }
  }
}
