/*
 * Drops the progress dialog (id 3) and shows the unable-to-get-track-info message as a long toast.
 * The screen's track-info fields keep their earlier values.
 */
package com.talritor.com;

import android.widget.Toast;

final class TrackInfoErrorToast144909 implements Runnable {
    final Audio144909 activity;

    TrackInfoErrorToast144909(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
