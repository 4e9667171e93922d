package com.talritor.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens a dashboard item by its class name.
 */
final class ActivityLauncher {

    private static final String TAG = "ActivityLauncher";

    /**
     * An Activity class is started; any other class is created and its runIntent(Context) is
     * called with the activity.
     */
    static void launchActivity(Activity activity, String className, String title) {
        try {
            Class<?> target = Class.forName(className);
            // Activity subclasses are started through an Intent. Any other class needs a public
            // no-argument constructor and a public runIntent(Context).
            if (Activity.class.isAssignableFrom(target)) {
                activity.startActivity(new Intent(activity, target));
            } else {
                Object item = target.getDeclaredConstructor().newInstance();
                target.getMethod("runIntent", Context.class).invoke(item, activity);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class, constructor or method is only logged, and the caller gets nothing
            // back.
            Log.e(TAG, "Cannot open " + title + " (" + className + ")", e);
        }
    }
}
