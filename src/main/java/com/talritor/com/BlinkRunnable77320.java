package com.talritor.com;

import android.view.View;

final class BlinkRunnable77320 implements Runnable {
    final Audio77320 activity;

    BlinkRunnable77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    /**
     * Each run flips timeHidden and the visibility of the time view, so repeated runs make it
     * blink. The state stays unchanged while the view is missing.
     */
    @Override
    public final void run() {
        // Stays false when the label was hidden, so the label counts as shown afterwards.
        boolean nextHidden = false;
        if (this.activity.currentTimeView != null) {
            if (this.activity.timeHidden) {
                // INVISIBLE keeps the layout space.
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Together with the default above, this amounts to negating timeHidden.
            if (!this.activity.timeHidden) {
                nextHidden = true;
            }
            // Only written inside the null check, so a missing view keeps the old state.
            this.activity.timeHidden = nextHidden;
        }
    }
}
