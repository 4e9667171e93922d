/*
 * Keeps the playlist screen in step with player broadcasts: state changes, seek position,
 * now-playing text and errors. Every broadcast is ignored unless the activity's playlist is the
 * one the service holds. Each case writes straight into the activity's views and fields and calls
 * its helpers. After every state change the list adapter is told its data changed, so the rows
 * redraw.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio77318$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and fields this receiver writes; set once by the constructor.
     */
    final Audio77318 activity;

    public Audio77318$AudioServiceReceiver(Audio77318 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Audio77318 activity = this.activity;

        // isPlayingPlaylist is false when the service or playlist is null or the service holds
        // another playlist, and then nothing below runs.
        if (activity.isPlayingPlaylist()) {
            if ("com.talritor.com.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.talritor.com.extra.STATE");
                intent.getIntExtra("com.talritor.com.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant, and NullPointerException when the STATE extra is missing.
                switch (PlayerState.valueOf(stateName)) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setTimeCurrent("0:00");

                        activity.updatePlayPauseButtons(false);

                        // Blinking is stopped and the current-time label made visible only when
                        // both the indicator and the label exist.
                        if (activity.progressIndicator != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressIndicator.stopBlinking();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared after a stop unless it already shows the no-track
                        // text, which is left in place.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls reloads duration, position and seek listener from the
                        // service and, while playing, schedules the next progress update.
                        activity.updateControls();

                        activity.updatePlayPauseButtons(true);

                        if (activity.progressIndicator != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressIndicator.stopBlinking();

                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // The title is taken from the service and the position reset to 0:00 before
                    // the new track reports any progress.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);

                        if (activity.progressIndicator != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressIndicator.stopBlinking();

                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;

                    // Only the buttons and the blinking indicator change; the seek bar keeps its
                    // position.
                    case Paused:
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressIndicator != null) {
                            activity.progressIndicator.startBlinking();
                        }
                        break;

                    default:
                        break;
                }

                // The cast expects the adapter installed by refreshList, a PlaylistAdapter, to
                // extend BaseAdapter.
                BaseAdapter adapter =
                        (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talritor.com.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null. The same value sets the bar
                // and, through TimeFormatter, the time label, so the bar's max (set from
                // getDuration in updateControls) must use the same unit.
                if (activity.seekBar != null) {
                    int progress = intent.getIntExtra("com.talritor.com.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(progress);
                    activity.setTimeCurrent(TimeFormatter.format(progress));
                }
            } else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped and the title is not already the no-track text,
                // matching the Stopped case.
                if (text != null && text.length() != 0) {
                    if (activity.audioService != null &&
                            activity.audioService.getPlayerState() == PlayerState.Stopped &&
                            activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = activity.getString(R.string.no_track);
                }

                activity.setTrackTitle(text);
            } else if ("com.talritor.com.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update when the track changes
            } else if ("com.talritor.com.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");

                // A null error message leaves the current title unchanged.
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
