/*
 * Turns AudioService broadcasts into updates of the activity's player controls, and acts only
 * while the activity's playlist is the one the service is playing. A state change updates the play
 * and pause buttons, the time blink, the seek bar and the title, then redraws the list rows. A
 * position change moves the seek bar and the elapsed time. Now-playing text and error messages
 * replace the track title. It reads and writes the activity's package-visible fields directly
 * instead of keeping state of its own.
 */
package com.talritor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

//
// Receives the playback broadcasts from AudioService and updates the
// activity's player controls.
//
public class Audio77283$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio77283 activity;
    
    public Audio77283$AudioServiceReceiver(Audio77283 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts about any other playlist are dropped here, so a track started from another
        // source leaves this screen's controls as they are.
        if (!activity.isPlayingPlaylist()) {
            return;
        }
        
        if ("com.talritor.com.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.talritor.com.extra.STATE");
            int player = intent.getIntExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
            
            // The STATE extra must hold the exact name of a PlayerState constant, because valueOf
            // throws when the name is missing or unknown.
            switch (PlayerState.valueOf(state)) {
            case Preparing:
                if (activity.mService != null) {
                    activity.setTrackTitle(activity.mService.getNowPlayingText());
                }
                // Preparing counts as playing, so the pause button shows at once, and the bar and
                // clock restart at zero for the new track.
                Audio77283.updatePlayingState(activity, true);
                Audio77283.stopTimeBlink(activity);
                if (activity.mSeekBar != null) {
                    activity.mSeekBar.setProgress(0);                        
                }
                activity.setCurrentTime("0:00");
                break;
            case Stopped:
                Audio77283.resetSeekBar(activity);
                Audio77283.updatePlayingState(activity, false);
                Audio77283.stopTimeBlink(activity);
                if (activity.mTrackTitle != null) {
                    // A title equal to the no_track text is kept, so the placeholder survives a
                    // stop, while any real track title is blanked.
                    if (!activity.mTrackTitle.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");                            
                    }
                }
                break;
            case Playing:
                Audio77283.isStateLoggingEnabled();
                activity.updatePlayerControls();
                Audio77283.updatePlayingState(activity, true);
                Audio77283.stopTimeBlink(activity);
                break;
            case Paused:
                Audio77283.updatePlayingState(activity, false);
                Audio77283.startTimeBlink(activity);
                break;
            default:
                break;
            }

            // This runs after every state broadcast, whatever the state, so the rows redraw with
            // the new player state.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.talritor.com.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.mSeekBar != null) {
                // The position defaults to 0 when the extra is missing. The same value sets the
                // bar progress and, formatted by formatTime, the elapsed time text.
                int seekPosition = intent.getIntExtra("com.talritor.com.extra.SEEK_POSITION", 0);
                activity.mSeekBar.setProgress(seekPosition);
                activity.setCurrentTime(Audio77283.formatTime(seekPosition));
            }
            else {
                Audio77283.isPositionLoggingEnabled();
            }
        }
        else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            Audio77283.isNowPlayingLoggingEnabled();
            String text = intent.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");
            // Missing or empty text falls back to no_track. When the service reports Stopped, real
            // text is blanked unless the title already shows the placeholder, which matches the
            // Stopped branch above.
            if (text == null || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            }
            else if (activity.mService != null && activity.mService.getPlayerState() == PlayerState.Stopped) {
                if (activity.mTrackTitle != null && !activity.mTrackTitle.equals(activity.getString(R.string.no_track))) {
                    text = "";
                }
            }
            activity.setTrackTitle(text);
        }
        else if ("com.talritor.com.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.talritor.com.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.talritor.com.extra.ERROR_MESSAGE");
            if (msg != null) {
                // A null message leaves the current title in place.
                activity.setTrackTitle(msg);
            }
        }
    }
}
