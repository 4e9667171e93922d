package com.talritor.com;

final class BlinkRunnable77320 implements Runnable {
    final Audio77320 activity;

    BlinkRunnable77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    /**
     * Each run flips loadingPending and the visibility of the time view, so repeated runs make it
     * blink. The state stays unchanged while the view is missing.
     */
    @Override
    public final void run() {
        boolean z = false;
        if (this.activity.currentTimeView != null) {
            if (this.activity.loadingPending) {
                // Visibility 0 is VISIBLE and 4 is INVISIBLE; invisible keeps the layout space.
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            Audio77320 audio77320 = this.activity;
            if (!this.activity.loadingPending) {
                z = true;
            }
            audio77320.loadingPending = z;
        }
    }
}
