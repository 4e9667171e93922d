// A stand-in for the ad/analytics set-up each screen calls at the end of onCreate; it does nothing.
package com.talritor.com;

import android.app.Activity;

public final class AppInitializer {

    public static void initialize(Activity activity) {
    }
}
