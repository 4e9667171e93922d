/*
 * When the dialog it is attached to is cancelled, marks track info as no longer showing by
 * clearing the activity's showingTrackInfo flag.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissCancelListener77318 implements DialogInterface.OnCancelListener {
    final Audio77318 activity;

    DismissCancelListener77318(Audio77318 audio77318) {
        this.activity = audio77318;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
