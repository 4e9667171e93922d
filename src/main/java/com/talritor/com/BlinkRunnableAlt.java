package com.talritor.com;

/**
 * Toggles the blink view each run.
 */
final class BlinkRunnableAlt
implements Runnable {
    final Audio77285 owner;

    BlinkRunnableAlt(Audio77285 audio77285) {
        this.owner = audio77285;
    }

    @Override
    public final void run() {
        if (this.owner.blinkView != null) {
            if (this.owner.blinkVisible) {
                // 0 is VISIBLE, 4 INVISIBLE, keeping layout space.
                this.owner.blinkView.setVisibility(0);
            } else {
                this.owner.blinkView.setVisibility(4);
            }
            // Flipped after applying so runs alternate.
            this.owner.blinkVisible = !this.owner.blinkVisible;
        }
    }
}
