package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio144909's arrays have no expandable entry: its playlist is built at once from them, without the playlist
 * manager, so the screen offers no refresh and saves no playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144909Test {

    @Test
    public void playlistWithoutExpandableEntryIsBuiltWithoutTheManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host(app);
        ActivityController<Audio144909> controller = Robolectric.buildActivity(Audio144909.class).setup();
        Audio144909 screen = controller.get();
        assertEquals(app.getResources().getStringArray(R.array.Audio144909_track_files).length,
                screen.getListAdapter().getCount());
        assertFalse(startedTheManager(app));

        host.run();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.stop));
        assertNull(menu.findItem(R.id.refresh));
        controller.pause().stop().destroy();
        assertFalse(startedTheManager(app));
        assertFalse(app.getFileStreamPath("Audio144909_playlist.json").exists());
    }

    private static boolean startedTheManager(Application app) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (Audio144909_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
