package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The paths of Audio77287's own code that AudioScreenTest does not take: its playlist built at once from arrays
 * without an expandable entry, and its own track-info helpers when the "getting track info" dialog is
 * cancelled or a live stream's status page cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio77287Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<Audio77287> controller;
    private Audio77287 screen;

    @Before
    public void setUp() throws Exception {
        StreamServer.start(StreamServer.port());
        host = new Host(app);
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        int cell = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Audio77287.class.getName());
        ((GridView) dashboard.findViewById(R.id.gridview)).performItemClick(null, cell, cell);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio77287.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void stopServer() {
        StreamServer.stop();
    }

    /** Chooses "Track info" in the context menu of the live stream's row. */
    private void trackInfoOfTheStream() {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        int row = Arrays.asList(app.getResources().getStringArray(R.array.Audio77287_track_types)).indexOf("stream");
        ListView list = screen.getListView();
        list.showContextMenuForChild(list.getChildAt(row));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
    }

    /** Lets the fetch run for up to the given tenths of a second; returns the info dialog once it shows, else null. */
    private Dialog waitForInfoDialog(int tenths) throws Exception {
        for (int i = 0; i < tenths * 10; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    @Test
    public void playlistWithoutExpandableEntryIsBuiltWithoutTheManager() throws Exception {
        assertEquals(app.getResources().getStringArray(R.array.Audio77287_track_files).length,
                screen.getListAdapter().getCount());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        controller.pause().stop().destroy();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            assertFalse(Audio77287_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()));
        }
        assertFalse(app.getFileStreamPath("Audio77287_playlist.json").exists());
    }

    @Test
    public void cancellingTheLoadingDialogDropsTheFetch() throws Exception {
        // The fetch waits behind this task, so the cancel comes before it can finish.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        trackInfoOfTheStream();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();

        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingItem);
        assertNull(waitForInfoDialog(10));
    }

    @Test
    public void anUnreadableStatusPageIsNotFetchedAgain() throws Exception {
        StreamServer.stop();
        trackInfoOfTheStream();
        Dialog info = waitForInfoDialog(50);
        assertEquals("On-Air Station", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        // With the server back, the stream's status page would be readable, but the screen skips it.
        StreamServer.start(StreamServer.port());
        trackInfoOfTheStream();
        info = waitForInfoDialog(50);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
