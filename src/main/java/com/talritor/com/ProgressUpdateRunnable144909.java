/*
 * Refreshes the seek bar and current-time text of Audio144909 from its audio service. While the
 * service is playing, it posts itself to run again one second later. Once playback stops, the
 * chain ends until something posts it again.
 */
package com.talritor.com;

final class ProgressUpdateRunnable144909 implements Runnable {
    final Audio144909 activity;

    ProgressUpdateRunnable144909(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int currentPos = this.activity.audioService.getCurrentPosition();
                if (currentPos != -1) {
                    this.activity.seekBar.setProgress(currentPos);
                    this.activity.setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    this.activity.seekBar.setProgress(currentPos);
                    this.activity.setCurrentTime("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
                    return;
                }
                return;
            }
            // Without a seek bar no repeat is scheduled.
        }
    }
}
