/*
 * On cancel, if a track info task is running, stops it with interruption, clears the owner's task
 * and item references, and removes DIALOG_GETTING_TRACK_INFO. With no task, cancelling changes
 * nothing.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class ProgressDialogCancelListener
implements DialogInterface.OnCancelListener {
    final Audio77283 owner;

    ProgressDialogCancelListener(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.owner.mTrackInfoTask != null) {
            this.owner.mTrackInfoTask.cancel(true);
            Audio77283.clearTrackInfoTask(this.owner);
            Audio77283.clearTrackInfoItem(this.owner);
            this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
