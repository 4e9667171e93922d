package com.talritor.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same port that setUp starts the server on.
     */
    private final String base = "http://127.0.0.1:" + StreamServer.port();
    private final String fileUrl = base + StreamServer.AUDIO_PATH + "tone.wav";
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        StreamServer.start(StreamServer.port());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stopServer() {
        StreamServer.stop();
    }

    // Plays the system's part: runs each service started meanwhile, until done holds.
    private void runUntil(Callable<Boolean> done) throws Exception {
        // 1000 rounds with a 10 ms sleep each give at least ten seconds before the test fails.
        for (int i = 0; i < 1000; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Each queued start names its class. The service is built fresh and given one
                // start command with id 1.
                Class<? extends Service> type =
                        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            // Idling runs work and broadcasts queued on the main looper, so done can see their
            // effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Action and extra names are the package prefix plus a short name, e.g. DOWNLOAD becomes
     * com.talritor.com.AudioCache.action.DOWNLOAD. onStartCommand is called directly, so the given
     * instance handles the intent rather than one built by runUntil.
     */
    private static void start(AudioCacheService target, String action, String extra, String value) {
        Intent intent = new Intent("com.talritor.com.AudioCache.action." + action);
        intent.putExtra("com.talritor.com.extra." + extra, value);
        target.onStartCommand(intent, 0, 1);
    }

    /**
     * Returns the first broadcast with that action, or null. Broadcasts pile up for the whole
     * test, so an earlier one with the same name also matches.
     */
    private Intent sent(String broadcast) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.talritor.com.AudioCache.broadcast." + broadcast)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Starts a download, waits until the service reports DOWNLOADED for the URL, then returns the
     * file at the path the service gives for it.
     */
    private File download(String url) throws Exception {
        start(service, "DOWNLOAD", "FROM_URI", url);
        runUntil(() -> service.getStatus(url) == CacheState.DOWNLOADED);
        return new File(service.getFilePath(url));
    }

    @Test
    public void downloadLeavesTheFileInTheCacheMarkedCached() throws Exception {
        File file = download(fileUrl);

        assertTrue(service.isCached(fileUrl));
        // The file sits directly in the cache directory.
        assertEquals(service.getCachePath(), file.getParent());
        // The cached file is a byte-for-byte copy of the file the server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get(StreamServer.AUDIO_FILE)), Files.readAllBytes(file.toPath()));

        // A second request for a cached URL is answered with an ALREADY_IN_CACHE broadcast whose
        // TO_PATH is the existing file.
        start(service, "DOWNLOAD", "FROM_URI", fileUrl);
        assertEquals(file.getPath(), sent("ALREADY_IN_CACHE").getStringExtra("com.talritor.com.extra.TO_PATH"));
    }

    @Test
    public void htmlReplyIsRefusedWithAnError() throws Exception {
        // This path answers with an HTML content type, which the service must not cache.
        String pageUrl = base + StreamServer.STATUS_PATH;
        start(service, "DOWNLOAD", "FROM_URI", pageUrl);
        runUntil(() -> sent("ERROR") != null);

        assertEquals(CacheState.ERROR, service.getStatus(pageUrl));
        assertFalse(service.isCached(pageUrl));
        assertFalse(new File(service.getFilePath(pageUrl)).exists());
        // The ERROR broadcast names the URL in FILE and the refused content type in its message.
        assertEquals(pageUrl, sent("ERROR").getStringExtra("com.talritor.com.extra.FILE"));
        assertTrue(sent("ERROR").getStringExtra("com.talritor.com.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = download(fileUrl);

        start(service, "DELETE", "FROM_URI", fileUrl);
        runUntil(() -> sent("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isCached(fileUrl));
        // After deletion the URL's state reads READY, not DOWNLOADED or ERROR.
        assertEquals(CacheState.READY, service.getStatus(fileUrl));
    }

    @Test
    public void saveThenLoadBringsTheSameEntriesBack() throws Exception {
        File file = download(fileUrl);
        // SAVE_CACHE writes the index under the given file name in the service's storage.
        start(service, "SAVE_CACHE", "FILENAME", "Test_cache.dat");
        runUntil(() -> sent("SAVED") != null);

        // A second instance is built and told to load that same file name.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        start(loaded, "LOAD_CACHE", "FILENAME", "Test_cache.dat");
        runUntil(() -> sent("LOADED") != null);

        // The loaded entry points at the same path and counts as both downloaded and cached.
        assertEquals(file.getPath(), loaded.getFilePath(fileUrl));
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(fileUrl));
        assertTrue(loaded.isCached(fileUrl));
    }
}
