/*
 * Cancelling the dialog it is registered on sets Audio144909's showingTrackInfo to false, so the
 * activity no longer records that dialog as shown.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissCancelListener144909 implements DialogInterface.OnCancelListener {
    final Audio144909 activity;

    DismissCancelListener144909(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
