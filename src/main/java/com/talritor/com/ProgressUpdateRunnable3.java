package com.talritor.com;

/**
 * Updates the seek bar and time label once a second while playing.
 */
final class ProgressUpdateRunnable3
implements Runnable {
    final Audio77283 owner;

    ProgressUpdateRunnable3(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int n = this.owner.audioService.getPosition();
                // -1 means no position; the label then shows "0:00".
                if (n != -1) {
                    this.owner.seekBar.setProgress(n);
                    this.owner.setCurrentTime(Audio77283.access$3000(n));
                } else {
                    this.owner.seekBar.setProgress(n);
                    this.owner.setCurrentTime("0:00");
                }
                // Reposts itself only while playing, so the loop stops on pause or stop.
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.progressUpdater, 1000L);
                    return;
                }
            } else {
                Audio77283.access$4000();
            }
        }
    }
}
