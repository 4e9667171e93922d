package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import com.actionbarsherlock.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The path of Audio77289's playlist receiver that AudioScreenTest does not take: an expansion that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio77289Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audio77289 screen;

    @Before
    public void setUp() throws Exception {
        // The server must be up while the screen opens, so the first expansion succeeds and there
        // are rows to compare later.
        StreamServer.start(StreamServer.port());
        host = new Host(app);
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The cell index is the position of the screen's class name in activity_000_classes.
        // Clicking it lets the dashboard build the intent as the app does.
        int cell = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Audio77289.class.getName());
        ((GridView) dashboard.findViewById(R.id.gridview)).performItemClick(null, cell, cell);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio77289.class, intent).setup().get();
        // Lets the playlist manager finish its first expansion before the test starts.
        host.run();
    }

    @After
    public void stopServer() {
        StreamServer.stop();
    }

    @Test
    public void aFailedRefreshStopsTheProgressAndKeepsTheList() throws Exception {
        int rows = screen.getListView().getAdapter().getCount();
        // With the server down, the refresh's expansion cannot fetch the playlist file.
        StreamServer.stop();
        // The refresh item of the action bar, as the screen holds it.
        Field field = Audio77289.class.getDeclaredField("refreshItem");
        field.setAccessible(true);
        MenuItem refresh = (MenuItem) field.get(screen);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Right after the click, before Host has run anything, the refresh item carries an action
        // view: the in-progress state.
        assertNotNull(refresh.getActionView());

        host.run();
        // The failure is stored as ERROR_EXPANDING, the action view is removed, and the rows from
        // before the refresh stay as they were.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio77289_PlaylistManager.readStoredStatus(screen));
        assertNull(refresh.getActionView());
        assertEquals(rows, screen.getListView().getAdapter().getCount());
    }
}
