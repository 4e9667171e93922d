/*
 * Clears the owner's mShowingTrackInfo flag when any button of its dialog is clicked; the button
 * index n is ignored.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissClickListener
implements DialogInterface.OnClickListener {
    final Audio77283 owner;

    DismissClickListener(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        this.owner.mShowingTrackInfo = false;
    }
}
