/*
 * Receives track details for one item and fills the Audio77287 activity's dialog fields. Title and
 * description come from the item, while artist, album and year come from the result. It then shows
 * dialog 2.
 */
package com.talritor.com;

final class TrackInfoCallbackRelay implements TrackInfoListener
{
	final Audio77287 activity;
	final AudioItem item;

	TrackInfoCallbackRelay(Audio77287 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		// The task reference is cleared only after the fields are set, just before the dialog is
		// shown.
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}

}
