/*
 * Shows the loaded tags for one item. It removes dialog 3, clears the screen's pending item and
 * task, fills the track-info fields from the item and the tags, resets the scroll offset to 0, and
 * opens dialog 2.
 */
package com.talritor.com;

final class TrackInfoCallback77246 implements TrackInfoListener
{
	final Audio77246 activity;
	final AudioItem item;

	TrackInfoCallback77246(Audio77246 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		// A failed read arrives as null and blanks all three tags. A successful read can still
		// leave single tags null when the file lacks them.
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
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}

}
