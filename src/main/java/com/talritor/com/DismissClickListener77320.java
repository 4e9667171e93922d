/*
 * A click on any button of the dialog sets showingTrackInfo on the held activity to false,
 * matching the cancel listener's effect.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissClickListener77320 implements DialogInterface.OnClickListener {
    final Audio77320 activity;

    DismissClickListener77320(Audio77320 audio77320) {
        this.activity = audio77320;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
