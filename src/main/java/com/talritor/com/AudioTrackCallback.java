package com.talritor.com;

/**
 * Receives track-load results for one item and passes them on to the activity.
 */
final class AudioTrackCallback implements TrackLoadCallback
{
	final Audio77246 activity;
	final AudioItem item;

	AudioTrackCallback(Audio77246 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackMetadata result)
	{
		activity.postTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String url, int statusCode)
	{
		// Only status codes -1 and -3 keep the failing URL on the activity; any other code
		// leaves lastBadUrl unchanged.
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
