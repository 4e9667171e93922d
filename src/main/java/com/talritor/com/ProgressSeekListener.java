/*
 * Handles user drags of the progress bar. It seeks the service to the new position only while the
 * owner's playlist is the one playing, but updates the shown time in either case.
 */
package com.talritor.com;

import android.widget.SeekBar;

final class ProgressSeekListener
implements SeekBar.OnSeekBarChangeListener {
    final Audio77283 owner;

    ProgressSeekListener(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes that do not come from the user are ignored, so moving the bar from code
        // never triggers a seek.
        if (fromUser && this.owner.mService != null) {
            if (this.owner.isPlayingPlaylist()) {
                this.owner.mService.seekTo(progress);
            }
            this.owner.setCurrentTime(Audio77283.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
