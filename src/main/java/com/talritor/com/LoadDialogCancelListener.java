package com.talritor.com;

import android.content.DialogInterface;

/**
 * Cancels a pending track-info load when the user dismisses the loading dialog.
 */
final class LoadDialogCancelListener
implements DialogInterface.OnCancelListener {
    final Audio77282 owner;

    LoadDialogCancelListener(Audio77282 audio77282) {
        owner = audio77282;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing to undo when no load was started.
        if (owner.trackInfoTask != null) {
            owner.trackInfoTask.cancel(true);
            Audio77282.access$5300(owner);
            Audio77282.access$5000(owner);
            // Dialog id 3 is the loading dialog shown by the owner.
            owner.removeDialog(3);
        }
    }
}
