package com.talritor.com;

/**
 * Shows the track-info dialog for a loaded track; the URL check at the end has no effect.
 */
final class TrackLoadRunnable77287 implements Runnable
{
	final Audio77287 activity;
	final AudioItem item;
	final TrackMetadata result;

	TrackLoadRunnable77287(Audio77287 activity, AudioItem item, TrackMetadata result)
	{
		this.activity = activity;
		this.item = item;
		this.result = result;
	}
	
	@Override
	public final void run() 
	{
		// Dialog 3 is closed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		// The fields are filled before showDialog so the dialog reads the new values.
		activity.showTrackInfo(item, result);
		// Dialog 2 opens at its top each time.
		activity.trackInfoScrollY = 0;
		// Set before showDialog(2) so the dialog sees it when built.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// Runs only after dialog 2 is up.
		activity.isDifferentFromLastBad(item.getUri());
	}

}
