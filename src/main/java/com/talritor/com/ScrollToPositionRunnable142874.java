/*
 * When run, scrolls the given view to x 0 and to the screen's trackInfoScrollY, read at run time
 * rather than when built.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToPositionRunnable142874 implements Runnable {
    final Audio142874 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable142874(Audio142874 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
