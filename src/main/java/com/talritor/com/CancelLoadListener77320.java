/*
 * When the dialog is cancelled, a running fetchTask is cancelled with interruption, then fetchTask
 * and pendingItem are set to null and dialog 3 is removed. A null fetchTask makes this a no-op.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class CancelLoadListener77320 implements DialogInterface.OnCancelListener {
    final Audio77320 activity;

    CancelLoadListener77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.fetchTask != null) {
            this.activity.fetchTask.cancel(true);
            this.activity.fetchTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
