package com.talritor.com;

import android.widget.SeekBar;

/**
 * Seeking happens on every move of the thumb, not only on release, so the start and stop touch
 * callbacks need no work.
 */
final class SeekBarListener77281 implements SeekBar.OnSeekBarChangeListener {
    final Audio77281 audio;

    SeekBarListener77281(Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only drags by the user seek, and only while the service is bound; the time text follows
        // the drag either way.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingCurrentPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
