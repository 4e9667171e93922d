/*
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be
 * got. No track-info field is touched.
 */
package com.talritor.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable77283
implements Runnable {
    final Audio77283 owner;

    TrackInfoErrorRunnable77283(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
