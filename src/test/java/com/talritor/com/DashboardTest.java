/*
 * Checks the dashboard screen: its grid holds one cell per entry of a title array, cell 9 starts
 * the Html36288 page, the about menu item shows a dialog naming the app, and home on that page
 * returns to the dashboard.
 */
package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own dashboard set up
     * through create, start and resume.
     */
    private final Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);

    @Test
    public void showsOneCellPerTitle() {
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, grid.getAdapter().getCount());
        // The adapter's items are the title strings themselves, checked against the same resource
        // array at position 9.
        assertEquals(titles[9], grid.getAdapter().getItem(9));
    }

    @Test
    public void cellClickStartsItsActivity() {
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        // No view is passed, and position and id are both 9; the shadow records the intent the
        // click handler starts.
        grid.performItemClick(null, 9, 9);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Html36288.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheAppName() {
        shadowOf(dashboard).clickMenuItem(R.id.about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getTitle().toString().contains(dashboard.getString(R.string.app_name)));
    }

    @Test
    public void homeReturnsToTheDashboard() {
        Html36288 page = Robolectric.setupActivity(Html36288.class);
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), started.getComponent().getClassName());
        // CLEAR_TOP is tested as a single bit, so other flags may be set as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
