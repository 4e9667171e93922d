/*
 * Calls the blink Runnable on the main thread every 500 ms between startBlinking and stopBlinking.
 * tick runs blink, then posts itself again.
 */
package com.talritor.com;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given blink Runnable every 500 ms on the main thread while blinking.
 */
final class ProgressIndicator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, 500);
        }
    };

    ProgressIndicator(Runnable blink) {
        this.blink = blink;
    }

    void startBlinking() {
        // Removing any queued tick first stops a repeated start from running two chains. The first
        // blink comes 500 ms after the start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 500);
    }

    void stopBlinking() {
        handler.removeCallbacks(tick);
    }
}
