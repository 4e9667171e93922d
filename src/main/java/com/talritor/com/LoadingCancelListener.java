package com.talritor.com;

import android.content.DialogInterface;

/**
 * Cancelling dialog 2 clears the flag so the dialog is not brought back.
 */
final class LoadingCancelListener implements DialogInterface.OnCancelListener {
    final Audio142874 activity;

    LoadingCancelListener(Audio142874 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
