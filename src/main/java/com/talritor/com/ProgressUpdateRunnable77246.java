/*
 * Moves the owner's seek bar and time text to the service's playback position, and reposts itself
 * as seekUpdater every 1000 ms while playing. Without a service or a seek bar it does nothing and
 * the repeats stop.
 */
package com.talritor.com;

final class ProgressUpdateRunnable77246
implements Runnable {
    final Audio77246 owner;

    ProgressUpdateRunnable77246(Audio77246 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int position = this.owner.audioService.getCurrentPosition();
                if (position != -1) {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setCurrentTimeText("0:00");
                }
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.seekUpdater, 1000L);
                    return;
                }
            }
        }
    }
}
