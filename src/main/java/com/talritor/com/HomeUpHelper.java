/*
 * Decides on the first call whether home should act as up, and caches that answer; later calls
 * return it even if the activity or mode differ.
 */
package com.talritor.com;

import android.app.Activity;

public final class HomeUpHelper {
    private boolean useHomeAsUp;
    private boolean homeUpChecked;

    public final boolean shouldUseHomeAsUp(Activity activity, String mode) {
        if (!this.homeUpChecked) {
            this.useHomeAsUp = !"none".equals(mode) || ThemeHelper.getUpIndicator(activity) != null;
            this.homeUpChecked = true;
        }
        return this.useHomeAsUp;
    }
}
