/*
 * Checks the web page screen. It loads a URL taken from a string resource, and its refresh menu
 * item shows an action view only while a page loads. Refresh reloads the view, and back steps
 * through the view's history. A download link is handed on as a VIEW intent.
 */
package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class Html36288Test {

    private final Html36288 page = Robolectric.setupActivity(Html36288.class);

    private WebView webView() {
        return (WebView) page.findViewById(R.id.webView1);
    }

    @Test
    public void loadsThePage() {
        // The content string resource is expected to be exactly the URL the WebView was last asked
        // to load.
        assertEquals(page.getString(R.string.Html36288_webview_content), shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void progressShowsWhileThePageLoads() {
        // The menu is built and filled here so the test holds the refresh item the activity
        // inflates; Robolectric's WebView loads nothing, so the client callbacks are called by
        // hand.
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        String url = shadowOf(webView()).getLastLoadedUrl();

        client.onPageStarted(webView(), url, null);
        // The item carries an action view while the page loads, and it is cleared once loading
        // finishes.
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView(), url);
        assertNull(refresh.getActionView());
    }

    @Test
    public void refreshReloads() {
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void backGoesThroughThePageHistory() {
        // The shadow reports that the view can go back, so the back key is expected to go back in
        // the view rather than close the page.
        shadowOf(webView()).setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }

    @Test
    public void aDownloadLinkIsViewed() {
        String url = "http://127.0.0.1:8737/audio/tone.wav";
        // Calls the listener the activity installed with an audio/wav mimetype and a length of 0;
        // a VIEW intent carrying the same URL is expected.
        shadowOf(webView()).getDownloadListener().onDownloadStart(url, "", "", "audio/wav", 0);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }
}
