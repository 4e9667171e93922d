/*
 * Each run swaps mCurrentTimeView between visible and invisible and inverts mTimeHidden to match,
 * so repeated posts make the time blink; a null view leaves both the flag and the visibility
 * untouched.
 */
package com.talritor.com;

import android.view.View;

final class BlinkRunnable77283
implements Runnable {
    final Audio77283 owner;

    BlinkRunnable77283(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void run() {
        if (this.owner.mCurrentTimeView != null) {
            if (this.owner.mTimeHidden) {
                this.owner.mCurrentTimeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, so layout space is kept while hidden.
                this.owner.mCurrentTimeView.setVisibility(View.INVISIBLE);
            }
            this.owner.mTimeHidden = !this.owner.mTimeHidden;
        }
    }
}
