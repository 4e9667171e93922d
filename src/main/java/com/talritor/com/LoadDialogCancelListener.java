/*
 * When the dialog is cancelled while a track info task exists, cancels that task with interruption
 * and clears the owner's task and item. It then removes DIALOG_GETTING_TRACK_INFO so a later show
 * builds it anew.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class LoadDialogCancelListener
implements DialogInterface.OnCancelListener {
    final Audio77283 owner;

    LoadDialogCancelListener(Audio77283 audio77283) {
        owner = audio77283;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (owner.mTrackInfoTask != null) {
            owner.mTrackInfoTask.cancel(true);
            Audio77283.clearTrackInfoTask(owner);
            Audio77283.clearTrackInfoItem(owner);
            owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
