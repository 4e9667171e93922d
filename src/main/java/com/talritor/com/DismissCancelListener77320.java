/*
 * When its dialog is cancelled, it sets showingTrackInfo on the held activity to false, the same
 * effect as the matching click listener.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissCancelListener77320 implements DialogInterface.OnCancelListener {
    final Audio77320 activity;

    DismissCancelListener77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
