/*
 * Reads the Html36288 screen's geolocationEnabled flag each time a page asks, so a change of the
 * flag applies to the next request.
 */
package com.talritor.com;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Answers the page's geolocation request as the screen's setting says.
 */
class WebChromeHandler extends WebChromeClient {

    private final Html36288 activity;

    WebChromeHandler(Html36288 activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The last argument, false, means the answer is not retained, so every later request from
        // the origin comes back here.
        callback.invoke(origin, activity.geolocationEnabled, false);
    }
}
