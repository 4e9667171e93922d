package com.talritor.com;

import android.widget.SeekBar;

final class ProgressSeekListenerAlt
implements SeekBar.OnSeekBarChangeListener {
    final Audio77285 owner;

    ProgressSeekListenerAlt(Audio77285 audio77285) {
        this.owner = audio77285;
    }

    /**
     * Only user drags seek; updater progress has fromUser false.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
        if (bl && this.owner.audioService != null) {
            // Seeks only when this playlist is playing, but the label always follows.
            if (this.owner.isPlayingPlaylist()) {
                this.owner.audioService.seekTo(n);
            }
            this.owner.setCurrentTime(Audio77285.access$3000(n));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
