/*
 * Scrolls the given view back to the owner's saved vertical offset mTrackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.talritor.com;

import android.widget.ScrollView;

final class ScrollToSavedPositionRunnable
implements Runnable {
    final Audio77283 owner;
    final ScrollView scrollView;

    ScrollToSavedPositionRunnable(Audio77283 audio77283, ScrollView scrollView) {
        owner = audio77283;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, owner.mTrackInfoScrollY);
    }
}
