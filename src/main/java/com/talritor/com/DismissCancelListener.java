/*
 * Clears the owner's mShowingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissCancelListener
implements DialogInterface.OnCancelListener {
    final Audio77283 owner;

    DismissCancelListener(Audio77283 audio77283) {
        this.owner = audio77283;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.owner.mShowingTrackInfo = false;
    }
}
