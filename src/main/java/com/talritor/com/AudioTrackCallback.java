package com.talritor.com;

/**
 * Receives track-load results for one item and passes them on to the activity.
 */
final class AudioTrackCallback implements TrackLoadCallback
{
	final Audio77285 activity;
	final AudioItem item;

	AudioTrackCallback(Audio77285 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackReady(TrackMetadata result)
	{
		Audio77285.access$3700(activity, item, result);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only status codes -1 and -3 keep the returned HTML on the activity; any other code
		// leaves lastHtml unchanged.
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
