package com.talritor.com;

import android.content.DialogInterface;

/**
 * Cancels a pending track-info load when the user dismisses the loading dialog.
 */
final class LoadDialogCancelListener
implements DialogInterface.OnCancelListener {
    final Audio77283 owner;

    LoadDialogCancelListener(Audio77283 audio77283) {
        owner = audio77283;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing to undo when no load was started.
        if (owner.mTrackInfoTask != null) {
            owner.mTrackInfoTask.cancel(true);
            Audio77283.clearTrackInfoTask(owner);
            Audio77283.clearTrackInfoItem(owner);
            // Dialog id 3 is the loading dialog shown by the owner.
            owner.removeDialog(3);
        }
    }
}
