/*
 * Handles drags on the Audio142874 seek bar. A user change always updates the time label, but it
 * seeks the service only while the service plays this screen's playlist.
 */
package com.talritor.com;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio142874 audio;

    SeekBarListener(Audio142874 audio) {
        this.audio = audio;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Changes made by code, such as the progress updater's setProgress calls, are ignored, as
        // are drags before the service is set.
        if (fromUser && audio.audioService != null) {
            boolean playingPlaylist = audio.isPlayingPlaylist();
            if (playingPlaylist) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
