/*
 * When run, scrolls the given view to x 0 and to the screen's trackInfoScrollY, whose value is
 * read at run time.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToPositionRunnable144909 implements Runnable {
    final Audio144909 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable144909(Audio144909 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
