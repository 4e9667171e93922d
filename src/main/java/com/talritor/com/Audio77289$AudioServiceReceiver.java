/*
 * Mirrors the audio service's broadcasts onto the activity's playback controls, title and list,
 * reading and writing the activity's shared view fields (seekBar, currentTimeView,
 * progressIndicator, statusText) directly. State changes switch the play and pause buttons, reset
 * or keep the time display, start or stop the paused blinking, and then redraw the list rows.
 * Position broadcasts move the seek bar and the current-time label. Now-playing and error
 * broadcasts both end in setTrackTitle. Every action is ignored unless the bound service is
 * playing the activity's own playlist.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives state, position and now-playing broadcasts from the audio service.
 */
public class Audio77289$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio77289 activity;
	
	public Audio77289$AudioServiceReceiver(Audio77289 audio) 
	{
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();

		// Broadcasts about another playlist, or any broadcast before the service is bound, fall
		// through this check and change nothing.
		if (activity.isPlayingPlaylist()) {
		
			if ("com.talritor.com.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.talritor.com.extra.STATE");
				int playerType = 
						intent.getIntExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw, so the service must send
				// one of the PlayerState constant names.
				switch (PlayerState.valueOf(state)) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);  // during "buffering" state.
			        	if (activity.progressIndicator != null && activity.currentTimeView != null) {
			        		activity.progressIndicator.stopBlinking();
			        		activity.currentTimeView.setVisibility(View.VISIBLE);
			        	}
			        	if (activity.seekBar != null) {
			        		activity.seekBar.setProgress(0);	        
			        	}
						activity.setCurrentTime("0:00");
						break;
					// onStop nulls the seek bar field, so it is looked up again here before the
					// progress is reset.
					case Stopped:		
						// reset the progress and clear the title unless it already says "no track"
			        	if (activity.seekBar == null) 
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
			        	if (activity.seekBar != null) {
			        		activity.seekBar.setProgress(0);	        
			        	}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);  
			        	if (activity.progressIndicator != null && activity.currentTimeView != null) {
			        		activity.progressIndicator.stopBlinking();
			        		activity.currentTimeView.setVisibility(View.VISIBLE);
			        	}
						// A "no track" title is kept, and any other title is blanked when playback
						// stops.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))  {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.updateControls();
						activity.updatePlayPauseButtons(true);  // during "playing" state.
						if (activity.progressIndicator != null && activity.currentTimeView != null) {
			        		activity.progressIndicator.stopBlinking();
			        		activity.currentTimeView.setVisibility(View.VISIBLE);
			        	}
						break;
					case Paused:
						// The current time is left as it is, and its blinking marks the pause.
						activity.updatePlayPauseButtons(false);
			        	if (activity.progressIndicator != null) {
			        		activity.progressIndicator.startBlinking();
			        	}
						break;
					default:
						break;
				}	
				// Rows are redrawn after every state change so that the list shows the new state
				// of the playing track.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.talritor.com.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions that arrive while the seek bar field is null are dropped, and the next
				// updateControls restores the position.
				if (activity.seekBar != null) {
					int progress = intent.getIntExtra("com.talritor.com.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(progress);	        
					// The progress is in the same unit as the seek bar maximum, which
					// updateControls sets from the service duration.
					activity.setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// update the state of the title view
				String text;
				text = intent.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");
				// A null or empty text, for example after the queue ends, is shown as the "no
				// track" string.
				boolean indicateNoTrack = text == null || text.length() == 0;
				if (indicateNoTrack) {
					text = activity.getString(R.string.no_track);
				} else {
					// keep the status blank once playback has stopped
					if (activity.audioService != null) {
						PlayerState state = activity.audioService.getPlayerState();
		
						// Once playback has stopped, a new text is blanked unless the title
						// already reads "no track".
						if (state == PlayerState.Stopped) {
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))  {
								text = "";
							}
						}
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.talritor.com.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");
				// An error without a message leaves the current title in place.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);  
		        }
			}
		}
	}
}
