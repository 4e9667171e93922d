// A stand-in for the ad/analytics hooks the screens call at each lifecycle step; the real hooks'
// effects are not visible to the app's code, so each one does nothing here.
package com.talritor.com;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ActivityHooks {

    public static void onBackPressed(Activity activity) {
    }

    /** The layout may be null when a screen's layout lacks it. */
    public static void attachContentLayout(Activity activity, LinearLayout contentLayout) {
    }

    public static void attachContentLayout(Activity activity, LinearLayout contentLayout, SwipeDirection swipeDirection) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
