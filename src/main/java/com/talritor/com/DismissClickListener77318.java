/*
 * Any button of its dialog clears the activity's showingTrackInfo flag, so the activity no longer
 * records the track info as shown.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissClickListener77318 implements DialogInterface.OnClickListener {
    final Audio77318 activity;

    DismissClickListener77318(Audio77318 audio77318) {
        this.activity = audio77318;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
