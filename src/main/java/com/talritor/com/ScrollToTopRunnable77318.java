package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToTopRunnable77318 implements Runnable {
    final Audio77318 activity;
    final ScrollView scrollView;

    ScrollToTopRunnable77318(Audio77318 audio77318, ScrollView scrollView) {
        this.activity = audio77318;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Restores the saved scroll offset; this is posted so it runs after layout.
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
