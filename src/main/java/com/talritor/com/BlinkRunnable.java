package com.talritor.com;

import android.view.View;

/**
 * Toggles the current-time view's visibility.
 */
final class BlinkRunnable implements Runnable {
    final Audio77281 audio;

    BlinkRunnable(Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Each run flips timeHidden, so repeated posts make the time view blink.
        boolean hasView = audio.timeCurrentView != null;
        if (hasView) {
            // A true flag shows the view, and the next run hides it.
            if (audio.timeHidden) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.timeHidden = !audio.timeHidden;
        }
    }
}
