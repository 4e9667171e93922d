package com.talritor.com;

import android.view.View;

/**
 * Toggles the current-time view's visibility.
 */
final class BlinkRunnable142874 implements Runnable {
    final Audio142874 audio;

    BlinkRunnable142874(Audio142874 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Each run flips timeHidden, so repeated posts make the time view blink.
        boolean hasView = audio.currentTimeView != null;
        if (hasView) {
            // A true flag shows the view, and the next run hides it.
            if (audio.timeHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.timeHidden = !audio.timeHidden;
        }
    }
}
