package com.talritor.com;

/**
 * Passes one item's track-load results on to the activity.
 */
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
		activity.scheduleTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String html, int statusCode)
	{
		// Only codes -1 and -3 keep the returned HTML; other codes leave lastHtml unchanged.
		switch(statusCode)
		{
			case -1:
			case -3:
			{
				activity.lastHtml = html;
				break;
			}
		}
		final String errLog = "onError: " + statusCode + " for: " + html;
	}

}
