/*
 * Clears the activity's showingTrackInfo flag when any button of the attached dialog is clicked;
 * the button index is ignored.
 */
package com.talritor.com;

import android.content.DialogInterface;

final class DismissClickListener142874 implements DialogInterface.OnClickListener {
    final Audio142874 activity;

    DismissClickListener142874(Audio142874 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
