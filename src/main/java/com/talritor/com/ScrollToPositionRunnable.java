package com.talritor.com;

import android.widget.ScrollView;

/**
 * Scrolls the track-info view to the saved position.
 */
final class ScrollToPositionRunnable implements Runnable {
    final Audio77281 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio77281 audio, ScrollView view) {
        this.audio = audio;
        this.scrollView = view;
    }

    @Override
    public void run() {
        // Only the vertical position is restored; x is always 0.
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
