/*
 * Updates the seek bar and current time of Audio77283 from mService's position once per second. It
 * reposts mProgressUpdater only while the service is playing.
 */
package com.talritor.com;

final class ProgressUpdateRunnable77283
implements Runnable {
    final Audio77283 owner;

    ProgressUpdateRunnable77283(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void run() {
        if (this.owner.mService != null) {
            if (this.owner.mSeekBar != null) {
                int position = this.owner.mService.getCurrentPosition();
                if (position != -1) {
                    this.owner.mSeekBar.setProgress(position);
                    this.owner.setCurrentTime(Audio77283.formatTime(position));
                } else {
                    // When the service returns -1, the text resets to 0:00.
                    this.owner.mSeekBar.setProgress(position);
                    this.owner.setCurrentTime("0:00");
                }
                if (this.owner.mService.isPlaying()) {
                    this.owner.mSeekBar.postDelayed(this.owner.mProgressUpdater, 1000L);
                    return;
                }
            } else {
                // Without a seek bar, nothing is updated and no repeat is posted.
                Audio77283.isPositionLoggingEnabled();
            }
        }
    }
}
