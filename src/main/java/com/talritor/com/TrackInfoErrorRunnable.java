/*
 * Removes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.talritor.com;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio77281 audio;

    TrackInfoErrorRunnable(Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
