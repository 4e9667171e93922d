package com.talritor.com;

/**
 * Updates seek bar and label every second while playing.
 */
final class ProgressUpdateRunnableAlt
implements Runnable {
    final Audio77285 owner;

    ProgressUpdateRunnableAlt(Audio77285 audio77285) {
        this.owner = audio77285;
    }

    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int n = this.owner.audioService.getPosition();
                // -1 means no position; the label shows "0:00".
                if (n != -1) {
                    this.owner.seekBar.setProgress(n);
                    this.owner.setCurrentTime(Audio77285.access$3000(n));
                } else {
                    this.owner.seekBar.setProgress(n);
                    this.owner.setCurrentTime("0:00");
                }
                // Reposts only while playing, so updates stop on pause or stop.
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.progressUpdater, 1000L);
                    return;
                }
            } else {
                Audio77285.access$4000();
            }
        }
    }
}
