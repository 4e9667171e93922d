/*
 * Turns playback broadcasts from the audio service into changes to the controls of the owning
 * Audio77246 activity. Every broadcast is ignored unless the activity's playlist is the one the
 * service is playing, so the state of another playlist never moves these controls. A state change
 * is parsed into a PlayerState and then switches the play and pause buttons, the seek bar, the
 * title and the time blinking, after which the list is redrawn. Position, now-playing text and
 * error broadcasts each set one part of the UI. The receiver reads and writes the activity's
 * package-visible fields directly rather than through callbacks.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio77246$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Final and set by the constructor; every UI change below goes through this activity instance.
     */
    final Audio77246 activity;

    public Audio77246$AudioServiceReceiver(final Audio77246 activity) {
        this.activity = activity;
    }

    /**
     * Maps the state extra to a PlayerState by exact constant name. A null or unknown name yields
     * null (valueOf's IllegalArgumentException is caught), and onReceive then returns without
     * touching the UI.
     */
    private static PlayerState parseState(final String state) {
        if (state == null) {
            return null;
        }
        try {
            return PlayerState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts while the activity's
     * playlist is the one being played.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        // isPlayingCurrentPlaylist is false when the activity has no service or no playlist, so in
        // those cases every action is dropped, error messages included.
        if (activity.isPlayingCurrentPlaylist()) {
            if ("com.talritor.com.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.talritor.com.extra.STATE");
                // Return value of following method not needed here
                intent.getIntExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
                final PlayerState playbackState = parseState(state);
                if (playbackState == null) {
                    return;
                }
                switch (playbackState) {
                case Stopped:
                    // Stopped rewinds the seek bar to 0:00, shows the play button and makes sure
                    // the time is visible rather than left blinking.
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlink();
                    // Clear the track title unless it shows the no-track text
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Preparing:
                    // Preparing shows the service's now-playing text when the service is known,
                    // shows the pause button and zeroes the position so the previous track's time
                    // does not linger.
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // Playing refreshes the seek bar maximum, position, times and listener through
                    // updatePlaybackUi before it sets the buttons.
                    activity.updatePlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    break;
                case Paused:
                    // Paused keeps the position but makes the current time blink until a later
                    // state calls stopTimeBlink.
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlink();
                    break;
                default:
                    break;
                }
                // Every parsed state, including the ones the switch skips, redraws the list so its
                // rows can reflect the new playback state.
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talritor.com.broadcast.POSITION_CHANGED".equals(action)) {
                // A position arriving before the seek bar has been looked up is dropped entirely,
                // time text included.
                if (activity.seekBar != null) {
                    // The position uses the same units as the service duration that
                    // updatePlaybackUi sets as the seek bar maximum; a missing extra gives 0.
                    final int seekPosition = intent.getIntExtra("com.talritor.com.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    final String currentTime = TimeFormatter.format(seekPosition);
                    activity.setCurrentTimeText(currentTime);
                }
            } else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. Otherwise the new text is
                // shown, unless the service is stopped and the title already holds something other
                // than the no-track string; in that case the title is blanked instead.
                if (statusText == null || statusText.length() == 0) {
                    // No status text available to display
                    statusText = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null) {
                        final PlayerState playerState = activity.audioService.getPlayerState();
                        if (playerState == PlayerState.Stopped) {
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                // Clear current track markup
                                statusText = "";
                            }
                        }
                    }
                }
                activity.setTrackTitle(statusText);
            } else if ("com.talritor.com.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talritor.com.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                final String errorMessage = intent
                        .getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
