/*
 * Same sequence as ResetTrackInfoTask, for Audio77287. Closes dialog 3, clears load state, takes
 * title and description from the item, blanks other fields, then shows dialog 2.
 */
package com.talritor.com;

final class ResetTrackInfoTaskRelay implements Runnable
{
	final Audio77287 activity;
	final AudioItem item;

	ResetTrackInfoTaskRelay(Audio77287 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Scroll starts at zero so an earlier offset is not reused.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
