package com.talritor.com;

import android.app.Activity;

public final class HomeUpHelper {
    private boolean useHomeAsUp;
    private boolean homeUpChecked;

    /**
     * The answer is worked out on the first call and cached; later arguments are ignored.
     */
    public final boolean shouldUseHomeAsUp(Activity activity, String string) {
        if (!this.homeUpChecked) {
            String string2 = "shouldUseHomeAsUp called from " + activity;
            // True unless the mode is "none" and the theme gives no up indicator.
            this.useHomeAsUp = !"none".equals(string) || ThemeHelper.getUpIndicator(activity) != null;
            this.homeUpChecked = true;
        }
        return this.useHomeAsUp;
    }
}
