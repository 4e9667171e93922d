package com.talritor.com;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio140419 audio;

    TaskCancelListener(Audio140419 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Nothing happens when no info task exists; otherwise the task is interrupted and dialog 3
        // is dismissed.
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            Audio140419.clearTrackInfoFields(audio);
            Audio140419.hideProgress(audio);
            audio.removeDialog(3);
        }
    }
}
