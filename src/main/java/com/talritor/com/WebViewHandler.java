/*
 * Mirrors the WebView's page-load state onto the Html36288 screen. progressVisible is set before
 * showProgress or hideProgress is called, so the flag already matches when the indicator changes.
 */
package com.talritor.com;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the screen's progress while a page loads.
 */
class WebViewHandler extends WebViewClient {

    private final Html36288 activity;

    WebViewHandler(Html36288 activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressVisible = true;
        activity.showProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressVisible = false;
        activity.hideProgress();
    }
}
