/*
 * Removes dialog 3, then shows the unable_to_get_track_info message as a long toast; the pending
 * item and task fields are left as they are.
 */
package com.talritor.com;

import android.widget.Toast;

final class LoadErrorToast77320 implements Runnable {
    final Audio77320 activity;

    LoadErrorToast77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The progress dialog closes first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
