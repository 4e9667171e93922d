/*
 * Checks that grid cell 10 opens a store details link. If some activity resolves the market:
 * intent, that intent is started. Otherwise an http page with the same id query is opened.
 * Robolectric's package manager resolves nothing unless told, so the second test has no handler.
 */
package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {

    /**
     * Path and query shared by both outcomes: after the market scheme in one, and as the web
     * page's details path and query in the other.
     */
    private static final String SUBLINK = "details?id=com.talritor.sample.radio";

    private final Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);

    private Intent clickStoreCell() {
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        grid.performItemClick(null, 10, 10);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void storeCellViewsTheMarketLink() {
        // A made-up activity entry registered for exactly this intent gives the market link a
        // handler.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Details";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + SUBLINK));
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(market, store);

        Intent started = clickStoreCell();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + SUBLINK, started.getDataString());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        Intent started = clickStoreCell();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Only scheme, path and query are checked, so the host of the web page is left free.
        assertEquals("http", started.getData().getScheme());
        assertEquals("/store/apps/details", started.getData().getPath());
        assertEquals("id=com.talritor.sample.radio", started.getData().getQuery());
    }
}
