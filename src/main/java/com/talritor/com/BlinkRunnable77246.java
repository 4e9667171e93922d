package com.talritor.com;

/**
 * Toggles the blink view each run.
 */
final class BlinkRunnable77246
implements Runnable {
    final Audio77246 owner;

    BlinkRunnable77246(Audio77246 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.timeCurrentView != null) {
            if (this.owner.timeHidden) {
                // 0 is VISIBLE, 4 INVISIBLE, keeping layout space.
                this.owner.timeCurrentView.setVisibility(0);
            } else {
                this.owner.timeCurrentView.setVisibility(4);
            }
            // Flipped after applying so runs alternate.
            this.owner.timeHidden = !this.owner.timeHidden;
        }
    }
}
