/*
 * When run, scrolls the given view to x 0 and to the screen's trackInfoScrollY, whose value is
 * read at run time.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToPositionRunnable77320 implements Runnable {
    final Audio77320 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable77320(Audio77320 audio77320, ScrollView scrollView) {
        this.activity = audio77320;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
