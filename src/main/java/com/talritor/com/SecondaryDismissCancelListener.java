package com.talritor.com;

import android.content.DialogInterface;

final class SecondaryDismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio77320 activity;

    SecondaryDismissCancelListener(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Resets the flag so the info dialog is not treated as showing.
        this.activity.showingTrackInfo = false;
    }
}
