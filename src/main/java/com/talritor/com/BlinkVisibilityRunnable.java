/*
 * Toggles the activity's current-time view between visible and invisible on each run, flipping the
 * shared timeHidden flag so successive runs alternate; nothing happens while the view is null.
 */
package com.talritor.com;

import android.view.View;

final class BlinkVisibilityRunnable implements Runnable {
    final Audio144909 activity;

    BlinkVisibilityRunnable(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.timeHidden) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.timeHidden = !this.activity.timeHidden;
        }
    }
}
