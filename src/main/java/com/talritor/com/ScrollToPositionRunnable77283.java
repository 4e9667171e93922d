/*
 * Scrolls the given view to x 0 and to the owner's mTrackInfoScrollY, reading that field only when
 * run.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToPositionRunnable77283
implements Runnable {
    final Audio77283 owner;
    final ScrollView scrollView;

    ScrollToPositionRunnable77283(Audio77283 audio77283, ScrollView scrollView) {
        owner = audio77283;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, owner.mTrackInfoScrollY);
    }
}
