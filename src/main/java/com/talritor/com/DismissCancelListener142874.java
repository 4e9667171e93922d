/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example with the back key.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissCancelListener142874 implements DialogInterface.OnCancelListener {
    final Audio142874 activity;

    DismissCancelListener142874(Audio142874 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
