/*
 * Updates the audio activity's playback controls from the playback service's broadcasts. Each
 * action is handled only while the service plays the activity's own playlist. State changes switch
 * the play and pause buttons, the blinking time and the seek bar. Position updates move the bar
 * and the time, and text updates and errors set the title. After any state change the list adapter
 * redraws its rows.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio77281$AudioServiceReceiver extends BroadcastReceiver {

	final Audio77281 activity;

	public Audio77281$AudioServiceReceiver(final Audio77281 pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		final String action = intent.getAction();
		// Broadcasts about another playlist are ignored, so they never change this list's
		// controls.
		if (activity.isPlayingCurrentPlaylist()) {
			if ("com.talritor.com.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.talritor.com.extra.STATE");
				intent.getIntExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				final PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState) {
				case Preparing:
					// Preparing shows the service's title and the pause button, and zeroes the bar
					// and the time.
					if (activity.audioService != null) {
						activity
								.setTrackTitle(activity.audioService
										.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;
				case Playing:
					// Playing rereads duration and position from the service and schedules the
					// position updater again.
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				case Paused:
					// Paused keeps the last time on screen but makes it blink.
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// On stop the title is cleared, unless it already shows the no_track text.
					if (activity.statusText != null) {
						if (!activity.statusText
								.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
					}
					break;
				default:
					break;
				}

				// Rows are redrawn so they reflect the new player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.talritor.com.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (activity.seekBar != null) {
					// A missing position extra counts as 0, which moves the bar to the start.
					final int position = intent.getIntExtra(
							"com.talritor.com.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity
							.setTimeCurrent(TimeFormatter.format(position));
				}
			} else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null) {
					final PlayerState state = activity.audioService.getPlayerState();
					// While stopped, a non-empty text becomes an empty title, unless the title
					// currently shows no_track; in that case the incoming text replaces it.
					if (state == PlayerState.Stopped) {
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.talritor.com.broadcast.TRACK_CHANGED".equals(action)) {
				// track changes need no update here
			} else if ("com.talritor.com.broadcast.ERROR".equals(action)) {
				final String errorMsg = intent.getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (errorMsg != null) {
					activity.setTrackTitle(errorMsg);
				}
			}
		}
	}
}
