/*
 * Shows dialog 2 for an item when no track details are available. Title and description come from
 * the item, the other fields are blanked, and load state is cleared.
 */
package com.talritor.com;

final class ResetTrackInfoTask implements Runnable
{
	final Audio77246 activity;
	final AudioItem item;

	ResetTrackInfoTask(Audio77246 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Resetting the scroll makes the dialog open at the top rather than at an earlier item's
		// offset.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
