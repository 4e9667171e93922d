/*
 * Seeks the owner's audio service when the user drags the progress bar, and shows the dragged
 * position as the current time.
 */
package com.talritor.com;

import android.widget.SeekBar;

final class ProgressSeekListener77246
implements SeekBar.OnSeekBarChangeListener {
    final Audio77246 owner;

    ProgressSeekListener77246(Audio77246 owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser skips the progress the updater sets; without a service nothing happens.
        if (fromUser && this.owner.audioService != null) {
            // Seeks only while the current playlist plays; the time text follows the drag either
            // way.
            if (this.owner.isPlayingCurrentPlaylist()) {
                this.owner.audioService.seekTo(progress);
            }
            this.owner.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
