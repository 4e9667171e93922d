/*
 * Mirrors the audio service's player broadcasts into the activity's controls. Every action is
 * dropped unless the activity's playlist is the one the service is playing, so broadcasts about
 * another playlist never touch this screen. State changes set the play/pause buttons, the blinking
 * time and the seek bar, then refresh the list rows. Position changes move the seek bar and the
 * time text. Text changes and errors replace the track title. The receiver reads and writes
 * activity fields directly (audioService, seekBar, statusText), so each of them is checked for
 * null before use.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio77287$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio77287 activity;

	public Audio77287$AudioServiceReceiver(final Audio77287 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();
		// Checked once per broadcast, before the action is looked at, so an unrelated playlist
		// filters out every branch below.
		boolean playingPlaylist = activity.isPlayingPlaylist();

		if (playingPlaylist)
		{
			if ("com.talritor.com.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent
						.getStringExtra("com.talritor.com.extra.STATE");
				// Enum valueOf throws IllegalArgumentException for a name that matches no constant
				// and NullPointerException when the extra is missing.
				switch (PlayerState.valueOf(playerState))
				{
				// A new track is starting, so the title comes from the service and the position is
				// reset to 0 before any POSITION_CHANGED arrives.
				case Preparing:
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				case Playing:
					activity.refreshPlaybackControls();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				// A paused track shows the play button and makes the current time blink until a
				// later state stops it.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// Blanks the title unless it already shows the no_track text. A null
					// statusText leaves the title as it is.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each row's look follows the new
				// player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.talritor.com.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing extra reads as 0, which puts the bar at the start and the time at
					// 0:00.
					int pos = intent.getIntExtra("com.talritor.com.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				String text = intent
						.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is blanked
				// instead while the service is stopped and the title is not already no_track,
				// which keeps the blank title set by the Stopped case.
				if (text != null && text.length() != 0)
				{
					if (activity.audioService != null
							&& activity.audioService.getPlayerState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(text);
			}
			else if ("com.talritor.com.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.talritor.com.broadcast.ERROR".equals(action))
			{
				String errorText = intent
						.getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title unchanged.
				if (errorText != null)
				{
					activity.setTrackTitle(errorText);
				}
			}
		}
	}
}
