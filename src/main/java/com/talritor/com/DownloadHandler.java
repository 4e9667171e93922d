/*
 * Sends the WebView's download URL to whichever app handles it, as an ACTION_VIEW intent; the user
 * agent, content disposition, MIME type and length go unused.
 */
package com.talritor.com;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download link to whichever app views its URL.
 */
class DownloadHandler implements DownloadListener {

    private final Html36288 activity;

    DownloadHandler(Html36288 activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
