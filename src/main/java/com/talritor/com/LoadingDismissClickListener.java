package com.talritor.com;

import android.content.DialogInterface;

/**
 * Button press on dialog 2 clears the showing flag, same as cancelling it.
 */
final class LoadingDismissClickListener implements DialogInterface.OnClickListener {
    final Audio142874 activity;

    LoadingDismissClickListener(Audio142874 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showingTrackInfo = false;
    }
}
