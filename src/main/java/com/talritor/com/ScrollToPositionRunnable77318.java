/*
 * When run, scrolls the given view to x 0 and to the screen's trackInfoScrollY, read at run time
 * rather than when built.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToPositionRunnable77318 implements Runnable {
    final Audio77318 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable77318(Audio77318 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
