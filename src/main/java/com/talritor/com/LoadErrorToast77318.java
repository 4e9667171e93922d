/*
 * Removes the DIALOG_GETTING_TRACK_INFO dialog and shows a long toast with the
 * unable_to_get_track_info message; no other activity state is touched.
 */
package com.talritor.com;

import android.widget.Toast;

final class LoadErrorToast77318 implements Runnable {
    final Audio77318 activity;

    LoadErrorToast77318(Audio77318 audio77318) {
        this.activity = audio77318;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio77318.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
