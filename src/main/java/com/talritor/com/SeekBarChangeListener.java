/*
 * Handles user drags of the seek bar: the audio service seeks to the new position only while the
 * playlist is playing, but the time label is updated either way. Changes not made by the user, and
 * the start and end of a touch, are ignored.
 */
package com.talritor.com;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio144909 activity;

    SeekBarChangeListener(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without an audio service a drag neither seeks nor updates the time label.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlaylistPlaying()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
