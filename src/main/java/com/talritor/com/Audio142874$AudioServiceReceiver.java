/*
 * Turns playback broadcasts from the audio service into updates on the owning Audio142874
 * activity: state changes, seek position, now-playing text and error messages. Every broadcast is
 * ignored unless the activity's playlist is the one the service is playing. A state change adjusts
 * the play and pause buttons, the blinking current-time indicator, the seek bar and the title,
 * then refreshes the list adapter so the row icons match. The receiver holds the activity passed
 * to its constructor and works directly on that activity's package-visible fields and methods.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio142874$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio142874 activity;

	public Audio142874$AudioServiceReceiver(Audio142874 activityParam)
	{
		activity = activityParam;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (activity.isPlayingPlaylist())
		{
			if ("com.talritor.com.broadcast.STATE_CHANGED".equals(action))
			{                
				String stateName = intent.getStringExtra("com.talritor.com.extra.STATE");
				intent.getIntExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
				// Enum.valueOf needs the STATE extra to name a PlayerState constant exactly. A
				// missing extra or an unknown name throws out of onReceive.
				switch (PlayerState.valueOf(stateName))
				{
				case Preparing:
					// A preparing track counts as playing for the buttons. The seek bar and the
					// time restart at zero until POSITION_CHANGED broadcasts arrive.
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayButtons(true);
					activity.stopProgressIndicator();
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;

				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayButtons(false);
					activity.stopProgressIndicator();
					// A stop clears the title, unless the title already shows the no-track string,
					// which is then left in place.
					if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					// Update display time values
					activity.updatePlaybackUi();
					activity.updatePlayButtons(true);
					activity.stopProgressIndicator();
					break;

				case Paused:
					activity.updatePlayButtons(false);
					// While paused, the current time blinks; Preparing, Stopped and Playing each
					// stop the blinking again.
					activity.startProgressIndicator();
					break;

				default:
					break;
				}

				// Refresh list to update item icon
				BaseAdapter adapter =
					(BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.talritor.com.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing extra gives 0. The same value sets both the seek bar progress and
					// the formatted current-time label.
					int position = intent.getIntExtra("com.talritor.com.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying =
					intent.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. If the service has stopped and the
				// title is not already the no-track string, the title is blanked instead of
				// showing the new text.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null &&
						activity.audioService.getPlayerState() == PlayerState.Stopped &&
						activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				activity.setTrackTitle(nowPlaying);
			}
			else if (!"com.talritor.com.broadcast.TRACK_CHANGED".equals(action)
					&& "com.talritor.com.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action reaches this branch. A null message leaves the title
				// unchanged.
				String error = intent.getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");
				if (error != null)
				{
					activity.setTrackTitle(error);
				}
			}
		}
	}
}
