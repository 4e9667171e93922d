/*
 * Forwards track-load results for one AudioItem to an Audio77287 activity. A successful load goes
 * to scheduleTrackInfo with the stored item.
 */
package com.talritor.com;

final class AudioCallbackRelay implements TrackLoadCallback
{
	final Audio77287 activity;
	final AudioItem item;

	AudioCallbackRelay(Audio77287 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackMetadata result)
	{
		// The item comes from construction, because the callback receives only the metadata.
		activity.scheduleTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String url, int statusCode)
	{
		// Only codes -1 and -3 keep the URL; other codes leave lastBadUrl unchanged.
		switch(statusCode)
		{
			case -1:
			case -3:
			{
				activity.lastBadUrl = url;
				break;
			}
		}
	}

}
