package com.talritor.com;

/**
 * Toggles the time label each run to make it blink.
 */
final class BlinkRunnable77283
implements Runnable {
    final Audio77283 owner;

    BlinkRunnable77283(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void run() {
        if (this.owner.mCurrentTimeView != null) {
            if (this.owner.mShowTimeOnNextBlink) {
                // 0 is VISIBLE and 4 is INVISIBLE, so layout space is kept while hidden.
                this.owner.mCurrentTimeView.setVisibility(0);
            } else {
                this.owner.mCurrentTimeView.setVisibility(4);
            }
            // Flipped after applying, so calls alternate shown and hidden.
            this.owner.mShowTimeOnNextBlink = !this.owner.mShowTimeOnNextBlink;
        }
    }
}
