/*
 * When the dialog is cancelled while a load task exists, cancels that task with interruption,
 * drops it and its pending item, and removes dialog 3. With no task, nothing happens.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class LoadTaskCancelListener144909 implements DialogInterface.OnCancelListener {
    final Audio144909 activity;

    LoadTaskCancelListener144909(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.activity.loadTask != null) {
            this.activity.loadTask.cancel(true);
            this.activity.loadTask = null;
            this.activity.pendingTrackItem = null;
            this.activity.removeDialog(3);
        }
    }
}
