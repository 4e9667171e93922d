/*
 * Any button press on its dialog sets Audio144909's showingTrackInfo to false, ignoring which
 * button was pressed and the dialog passed in.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissClickListener144909 implements DialogInterface.OnClickListener {
    final Audio144909 activity;

    DismissClickListener144909(Audio144909 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
