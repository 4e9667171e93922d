/*
 * Shows the audio service's current position on the seek bar and time text of Audio77318. While
 * the service is still playing, it posts progressRunnable to run again one second later; otherwise
 * the updates stop.
 */
package com.talritor.com;

final class ProgressUpdater77318 implements Runnable {
    final Audio77318 activity;

    ProgressUpdater77318(Audio77318 audio77318) {
        this.activity = audio77318;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            int position;
            if (this.activity.seekBar != null) {
                position = this.activity.audioService.getCurrentPosition();
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    // -1 gets 0:00 rather than a formatted time.
                    this.activity.setTimeCurrent("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
                }
            }
        }
    }
}
