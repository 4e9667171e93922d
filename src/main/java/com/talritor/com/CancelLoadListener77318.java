/*
 * Cancelling the dialog stops a running infoTask with interruption, clears it and pendingItem, and
 * removes DIALOG_GETTING_TRACK_INFO; without a task the call is ignored.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class CancelLoadListener77318 implements DialogInterface.OnCancelListener {
    final Audio77318 activity;

    CancelLoadListener77318(Audio77318 audio77318) {
        this.activity = audio77318;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(Audio77318.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
