package com.talritor.com;

import android.content.DialogInterface;

/**
 * Button press on dialog 2 clears the showing flag, as cancel does.
 */
final class PlayerLoadingDismissClickListener implements DialogInterface.OnClickListener {
    final Audio144909 activity;

    PlayerLoadingDismissClickListener(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showingTrackInfo = false;
    }
}
