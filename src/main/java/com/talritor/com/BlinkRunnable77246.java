/*
 * Each run swaps the current-time view between visible and invisible and inverts timeHidden to
 * match, so posting it repeatedly makes the time blink; while the view is null nothing changes.
 */
package com.talritor.com;

import android.view.View;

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
                // INVISIBLE keeps the layout space.
                this.owner.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.owner.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.owner.timeHidden = !this.owner.timeHidden;
        }
    }
}
