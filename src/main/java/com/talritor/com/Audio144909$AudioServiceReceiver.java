/*
 * Updates the player screen from playback-service broadcasts. State changes drive the play and
 * pause buttons, seek bar, time blink and list rows; position changes move the seek bar and
 * elapsed time; now-playing text and error messages replace the track title. Every broadcast is
 * ignored unless the activity's playlist is the one the service holds. It reads and writes the
 * activity's package-private fields and methods directly, and the activity registers it only
 * between its onStart and onStop.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio144909$AudioServiceReceiver
        extends BroadcastReceiver {
    final Audio144909 activity;

    public Audio144909$AudioServiceReceiver(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        // Checked before the action, so broadcasts about another playlist never touch this screen,
        // including position and error updates.
        if (!activity.isPlaylistPlaying()) {
            return;
        }

        if ("com.talritor.com.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.talritor.com.extra.STATE");
            intent.getIntExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
            // The state extra must be the exact name of a PlayerState constant; valueOf throws for
            // anything else, including a missing extra.
            PlayerState playerState = PlayerState.valueOf(state);

            switch (playerState) {
                // Preparing shows the pause button, stops any blink and starts the new track at
                // 0:00 with the service's now-playing title.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;

                // When stopped, the title is blanked unless it already shows the no_track
                // placeholder, which is kept.
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlink();
                    if (activity.statusText != null) {
                        if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                    }
                    break;

                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    break;

                // Paused shows the play button and makes the elapsed time blink until a later
                // state calls stopTimeBlink.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlink();
                    break;

                default:
                    break;
            }

            // Rows are redrawn after every state change, including states the switch does not
            // handle.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.talritor.com.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                // The position defaults to 0 when the extra is missing, which also resets the
                // elapsed time text.
                int p = intent.getIntExtra("com.talritor.com.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(p);
                activity.setCurrentTime(TimeFormatter.format(p));
            }
        } else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");

            // Empty or missing text shows the no_track placeholder; non-empty text is blanked
            // while the service is stopped unless the title already shows that placeholder,
            // matching the Stopped case.
            if ((text == null) || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            } else {
                if ((activity.audioService != null) && (activity.audioService.getPlayerState() == PlayerState.Stopped)
                        && (activity.statusText != null)) {
                    if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
            }

            activity.setTrackTitle(text);
        } else if ("com.talritor.com.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");
            // A missing message leaves the current title unchanged.
            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }
}
