/*
 * Turns user drags on the seek bar into seeks and time-label updates, but only while the screen's
 * audioService is set. Progress set by code, such as by the periodic updater, is ignored.
 */
package com.talritor.com;

import android.widget.SeekBar;

final class SeekBarListener77320 implements SeekBar.OnSeekBarChangeListener {
    final Audio77320 activity;

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    SeekBarListener77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            // A drag over a screen that is not playing its current playlist only moves the label.
            // For example, progress 75000 shows 1:15 without seeking.
            if (this.activity.isPlayingCurrentPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
}
