package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of an audio screen, each through the screen opened from the dashboard as the program opens it; Host
 * plays the system's part for the services, and the stream-server stand-in serves the network tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /** Every track lasts a minute (the media facts the host side sets). */
    private static final int DURATION = 60000;
    private static final String[] PLAYLIST_ENTRY_TITLES =
            {"Stand-in Artist - Test Tone (1)", "Stand-in Artist - Test Tone (2)"};

    /**
     * name = "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio77320"},
                {"Audio77283"},
                {"Audio144909"},
                {"Audio77281"},
                {"Audio77318"},
                {"Audio77246"},
                {"Audio142874"},
                {"Audio77289"},
                {"Audio77287"},
        });
    }

    /**
     * Simple class name of the screen under test, e.g. "Audio77320". It is looked up in the
     * dashboard's class list with the package prefix added.
     */
    private final String screenName;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * controller drives the lifecycle. screen is the same activity cast to SherlockListActivity,
     * which every listed screen must be, or the cast in open throws.
     */
    private ActivityController<? extends Activity> controller;
    private SherlockListActivity screen;

    public AudioScreenTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        StreamServer.start(StreamServer.port());
        // Every data source reports 60000 ms with no preparation delay, which is why the total
        // time reads 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host(app);
        open();
    }

    @After
    public void stopServer() {
        StreamServer.stop();
    }

    /** Opens the screen from its dashboard cell. */
    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        // The dashboard is built afresh on each open. The screen is then built from the intent the
        // dashboard actually started, so the test opens whatever class the cell leads to.
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        int cell = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf("com.talritor.com." + screenName);
        ((GridView) dashboard.findViewById(R.id.gridview)).performItemClick(null, cell, cell);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screen = (SherlockListActivity) controller.get();
        // Runs the services started while the screen opened, such as the first playlist expansion,
        // so the list is filled before any test looks at it.
        host.run();
    }

    /**
     * Takes the screen through pause, stop and destroy, lets the services settle, then opens a new
     * instance from the dashboard. This checks what survives the screen itself.
     */
    private void reopen() throws Exception {
        controller.pause().stop().destroy();
        host.run();
        open();
    }

    /**
     * Reads the string array named screen + "_track_" + part, e.g. Audio77320_track_titles, looked
     * up by name at run time.
     */
    private String[] array(String part) {
        return app.getResources().getStringArray(app.getResources()
                .getIdentifier(screenName + "_track_" + part, "array", app.getPackageName()));
    }

    /** The titles of the arrays, each expandable entry replaced by the entries of the stand-in's playlist file. */
    private List<String> expectedTitles() {
        List<String> titles = new ArrayList<String>();
        String[] types = array("types");
        // Index i walks the types array and takes the title at the same index, so the titles array
        // must be at least as long as types.
        for (int i = 0; i < types.length; i++) {
            if ("playlist".equals(types[i])) {
                titles.addAll(Arrays.asList(PLAYLIST_ENTRY_TITLES));
            } else {
                titles.add(array("titles")[i]);
            }
        }
        return titles;
    }

    private List<String> rowTitles() {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        // A null adapter yields an empty list rather than an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView with a null convertView builds a fresh row, so titles come from the adapter
            // even for rows not laid out on screen.
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.list_row_title))
                    .getText().toString());
        }
        return titles;
    }

    /** The list row of the first track of that type word. */
    private int row(String type) {
        // Finds the first array entry of that type, takes its title and returns the row showing
        // it. The result is -1 when that title is not a row, as for a playlist entry replaced by
        // its expansion. A type absent from the arrays throws instead.
        return rowTitles().indexOf(array("titles")[Arrays.asList(array("types")).indexOf(type)]);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int icon(int id) {
        // getCreatedFromResId gives the drawable resource the icon was built from, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int row) throws Exception {
        ListView list = screen.getListView();
        // Clicks with the view the adapter builds for that position, passing the row as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and chooses the context-menu item with that title. */
    private void contextItem(int row, int titleId) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // Measures and lays out the window at 480x800 so the list has child views to long-press.
        // Without a layout, getChildAt returns null.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        ListView list = screen.getListView();
        // Children are counted from the first visible row, hence the subtraction.
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        // The context menu shows as an AlertDialog, which is the latest dialog after the long
        // press.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by title, so menu order does not matter. Every item with that
            // title is clicked.
            if (screen.getString(titleId).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
    }

    /** Waits for the track info fetch and returns the info dialog. */
    private Dialog trackInfoDialog() throws Exception {
        // 50 tenths means up to 500 polls of 10 ms, about five seconds.
        Dialog dialog = infoDialogWithin(50);
        assertNotNull("no track info", dialog);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void idleFor(int millis) {
        // idleFor advances the looper's clock, so delayed work such as the time updates runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether the current time blinks: it is seen hidden and shown again within two seconds. */
    private boolean timeBlinks() {
        boolean hidden = false;
        // Eight steps of 250 ms make the two seconds. hidden stays true once seen, and a later
        // visible state completes the blink.
        for (int i = 0; i < 8; i++) {
            idleFor(250);
            hidden |= screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
            if (hidden && shown(R.id.time_current)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsItsTracksWithBackgroundAndControls() {
        // The rows match the arrays with each playlist entry expanded, in order.
        assertEquals(expectedTitles(), rowTitles());
        // The background is checked only for screens that ship a drawable named after the
        // lower-cased screen name plus _background_image.
        if (app.getResources().getIdentifier(screenName.toLowerCase() + "_background_image", "drawable",
                app.getPackageName()) != 0) {
            assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        }
        assertTrue(shown(R.id.play));
        assertTrue(shown(R.id.seekbar));
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() throws Exception {
        List<String> titles = rowTitles();
        // Row of the first asset. next and prev below rely on the row after it being another
        // track.
        int first = row("asset");
        tap(first);
        assertEquals(titles.get(first), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 30000 ms; the third argument, true, marks the
        // change as coming from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        // The seek is shown at once as 0:30.
        assertEquals("0:30", text(R.id.time_current));
        idleFor(2000);
        // Two seconds of looper time move the bar at least one second past 30000, and the label
        // shows the bar's value formatted as minutes and seconds.
        assertTrue(seekBar.getProgress() >= 31000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks.
        assertTrue(timeBlinks());

        click(R.id.next);
        assertEquals(titles.get(first + 1), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        click(R.id.prev);
        assertEquals(titles.get(first), text(R.id.track_title));

        // Stop from the menu leaves no track, the time at 0:00 and the play button back in view.
        menu(R.id.stop);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void repeatAndShuffleShowAndAreKeptAcrossRestarts() throws Exception {
        // A first tap on the repeat box gives repeat-one, with its toast. The menu then switches
        // to repeat-all.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));

        // After a full restart the icons still show repeat-all and shuffle on, and the service
        // reports the same two modes.
        reopen();
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        // host.service returns the running instance of the named class.
        AudioService service = host.service(AudioService.class.getName());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
    }

    @Test
    public void goToCurrentTrackAndRefresh() throws Exception {
        // Nothing has been played yet, so there is no current track to go to and a toast answers
        // instead.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // No host.run here, so the queued EXPAND start can be checked before Host carries it out.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run();
        assertEquals(expectedTitles(), rowTitles());
    }

    @Test
    public void rebindsOnReturnAndShowsTheServiceState() throws Exception {
        List<String> titles = rowTitles();
        int first = row("asset");
        tap(first);
        // The screen is paused and stopped but not destroyed, so the same instance comes back
        // later.
        controller.pause().stop();
        host.run();

        // While the screen is away the service moves on to the next track and pauses there.
        AudioService service = host.service(AudioService.class.getName());
        // The service's own action strings are used, sent straight to the service class.
        app.startService(new Intent(service.getNextAction(), null, app, AudioService.class));
        app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
        host.run();

        // On return the screen must show the service's track, duration and paused state rather
        // than what it last showed itself.
        controller.restart().resume();
        host.run();
        assertEquals(titles.get(first + 1), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertTrue(timeBlinks());
    }

    @Test
    public void playlistIsExpandedAndSavedThenLoadedWhileFreshOrBuiltAtOnce() throws Exception {
        // The saved playlist lives in the app's files directory as the screen name plus
        // _playlist.json.
        File file = app.getFileStreamPath(screenName + "_playlist.json");
        assertEquals(expectedTitles(), rowTitles());
        if (!Arrays.asList(array("types")).contains("playlist")) {
            // Without an expandable entry the playlist is built at once: no manager, no playlist file.
            controller.pause().stop().destroy();
            // getAllStartedServices covers every start so far, including those Host has already
            // run.
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                assertTrue(!intent.getComponent().getClassName().endsWith("_PlaylistManager"));
            }
            assertTrue(!file.exists());
            return;
        }
        assertTrue(file.exists());

        controller.pause().stop().destroy();
        host.run();
        // A fresh file (age 0) with a renamed first track is loaded as it stands, so the changed
        // title appears at row 0.
        rewrite(file, "Saved title", 0);
        open();
        assertEquals("Saved title", rowTitles().get(0));

        controller.pause().stop().destroy();
        host.run();
        // Backdated 25 hours, the saved list is no longer used. The screen expands again and
        // writes a new file, which shows up as a timestamp less than an hour old.
        rewrite(file, "Saved title", 25 * 3600000L);
        open();
        assertEquals(expectedTitles(), rowTitles());
        // Milliseconds between now and the stored timestamp. Below 3600000, one hour, means the
        // file was written again during this open.
        long age = System.currentTimeMillis()
                - new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getLong("timestamp");
        assertTrue(age < 3600000L);
    }

    /** Renames the first track of the saved playlist and moves the file's time ageMillis into the past. */
    private static void rewrite(File file, String firstTitle, long ageMillis) throws Exception {
        // Only the first track's title and the top-level timestamp change. The rest of the JSON is
        // written back as it was read.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        JSONArray tracks = json.getJSONObject("playlist").getJSONArray("tracks");
        tracks.getJSONObject(0).put("title", firstTitle);
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void notificationSoundOfAnAssetGoesToSetRingtoneService() throws Exception {
        int asset = Arrays.asList(array("types")).indexOf("asset");
        contextItem(row("asset"), R.string.audio_context_menu_notification_sound);
        // peek leaves the start queued, so host.run below still carries it out.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM");
        assertEquals(array("files")[asset], item.getUri());
        // The folder is the screen name, then /playlist_510289_544672_, then the name without its
        // first five characters. For Audio77320 that gives
        // Audio77320/playlist_510289_544672_77320.
        assertEquals(screenName + "/playlist_510289_544672_" + screenName.substring(5),
                started.getStringExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started.getIntExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", -1));
        host.run();
        // Once SetRingtoneService has run, a default notification sound is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefusedAsNotificationSound() throws Exception {
        contextItem(row("stream"), R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // The refusal comes before any service is started.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every file-descriptor source is keyed as "asset", so the tags added below answer for
        // whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        int asset = Arrays.asList(array("types")).indexOf("asset");

        contextItem(row("asset"), R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals(array("titles")[asset], text(info, R.id.title_text));
        assertEquals(Arrays.asList("An Artist", "An Album", "2024", array("descriptions")[asset]),
                Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
    }

    @Test
    public void trackInfoOfAnAssetIsFetchedAgainWhenTheScreenTurnsWhileThePlaylistLoads() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        // The fetch waits behind this task, so the getting-track-info dialog is still open when the screen turns.
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocked task keeps the fetch queued
        // until hold is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        contextItem(row("asset"), R.string.audio_context_menu_track_info);

        // Robolectric keeps showDialog's dialogs to itself: the state is saved as Android saves a managed dialog,
        // so the new screen restores and prepares it again before its playlist is back.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // The new instance gets the saved state at create, restore and post-create, as the
        // platform passes it when an activity is recreated.
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        screen = (SherlockListActivity) controller.get();
        // The fetch may only run now that the old screen is gone, so the new screen must fetch
        // again to show the artist.
        hold.countDown();
        host.run();
        assertEquals("An Artist", text(trackInfoDialog(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        contextItem(row("stream"), R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        // The title ends with the song title from the status page. The Shoutcast line starts with
        // the on-air text and names a bitrate of 128.
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in Artist - Test Tone"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void contextShareSendsTheTrackText() throws Exception {
        int asset = Arrays.asList(array("types")).indexOf("asset");
        contextItem(row("asset"), R.string.audio_context_menu_share);
        // The screen starts the ACTION_SEND intent itself, with listening_to formatted with the
        // asset's title as its text.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, array("titles")[asset]),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareActionCarriesWhatIsPlaying() throws Exception {
        int asset = Arrays.asList(array("types")).indexOf("asset");
        tap(row("asset"));
        // Share from the action bar uses the track now playing, here the tapped asset.
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, array("titles")[asset]),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Lets the fetch run for up to the given tenths of a second; returns the info dialog once it shows, else null. */
    private Dialog infoDialogWithin(int tenths) throws Exception {
        for (int i = 0; i < tenths * 10; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The info dialog is told apart from the progress dialog by showing and having a
            // title_text view.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
            // Each round gives the fetch thread 10 ms of real time, then runs what it posted to
            // the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    @Test
    public void cancellingTheGettingTrackInfoDialogDropsTheFetch() throws Exception {
        // The fetch waits behind this task, so the cancel comes before it can finish.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        contextItem(row("stream"), R.string.audio_context_menu_track_info);
        // The cancel comes while the fetch is still held. After release it may finish, but no info
        // dialog may appear within one second (10 tenths, 100 polls).
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        assertNull(infoDialogWithin(10));
    }

    @Test
    public void anUnreadableStatusPageFallsBackAndIsNotFetchedAgain() throws Exception {
        // With the server down, the stream's status page cannot be read.
        StreamServer.stop();
        contextItem(row("stream"), R.string.audio_context_menu_track_info);
        Dialog info = infoDialogWithin(50);
        // The dialog falls back to the array title and hides the Shoutcast line.
        assertEquals(array("titles")[Arrays.asList(array("types")).indexOf("stream")], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        // With the server back, the stream's status page would be readable, but the screen skips it.
        StreamServer.start(StreamServer.port());
        contextItem(row("stream"), R.string.audio_context_menu_track_info);
        info = infoDialogWithin(50);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
