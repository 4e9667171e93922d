/*
 * On cancelling the attached dialog, cancels the activity's infoTask with interruption, clears
 * infoTask and gettingTrackInfo, and removes dialog 3; if no task is set, nothing happens.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio142874 activity;

    LoadTaskCancelListener(Audio142874 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoTask = null;
            this.activity.gettingTrackInfo = null;
            this.activity.removeDialog(3);
        }
    }
}
