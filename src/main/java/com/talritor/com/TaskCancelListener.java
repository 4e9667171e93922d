/*
 * When its dialog is cancelled, cancels the running info task with interruption, clears it and the
 * pending item, and removes dialog 3. Without a task it does nothing.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio77281 audio;

    TaskCancelListener(Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.infoTask = null;
            audio.pendingItem = null;
            audio.removeDialog(3);
        }
    }
}
