package com.talritor.com;

/**
 * Shows the track-info dialog with only the item's title and source, clearing every other field.
 */
final class ResetTrackInfoTask implements Runnable
{
	final Audio77285 activity;
	final AudioItem item;

	ResetTrackInfoTask(Audio77285 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	public final void run()
	{
		// Dialog 3 is removed first, so it is gone before dialog 2 opens.
		activity.removeDialog(3);
		Audio77285.access$5000(activity);
		Audio77285.access$5300(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoSource = item.getSource();
		Audio77285.access$4600(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
