/*
 * Refreshes the Audio77281 seek bar and current-time label from the service's position. While the
 * service is playing, it posts the screen's positionUpdater again after 1000 ms, so updates
 * continue once a second and stop when playback stops.
 */
package com.talritor.com;

/**
 * Updates the seek bar and current time display.
 */
final class ProgressUpdateRunnable implements Runnable {
    final Audio77281 audio;

    ProgressUpdateRunnable(Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.audioService != null) {
            boolean hasSeekBar = audio.seekBar != null;
            if (hasSeekBar) {
                int position = audio.audioService.getCurrentPosition();
                // A position of -1 is still passed to the seek bar, but the label then shows 0:00
                // instead of a formatted time.
                boolean hasPosition = position != -1;
                if (hasPosition) {
                    audio.seekBar.setProgress(position);
                    audio.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    audio.seekBar.setProgress(position);
                    audio.setTimeCurrent("0:00");
                }

                boolean playing = audio.audioService.isPlaying();
                if (playing) {
                    audio.seekBar.postDelayed(audio.positionUpdater, 1000L);
                }
            } else {
                // With no seek bar, nothing is rescheduled.
            }
        }
    }
}
