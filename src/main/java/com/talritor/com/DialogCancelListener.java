/*
 * Clears the screen's showingTrackInfo flag when the dialog is cancelled, for example with the
 * back key.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio77281 audio;

    DialogCancelListener(Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
