/*
 * Clears showingTrackInfo on any dialog button press; which button was pressed is ignored.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio77281 audio;

    DialogClickListener(Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
