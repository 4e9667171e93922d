/*
 * Covers playlists built from four parallel string arrays, saving and reloading them with a
 * one-day freshness limit, and the playlist manager's expansion step with its error and cancel
 * outcomes. Also covered are playlist entries expanded from an M3U list fetched from a local HTTP
 * server. The manager keeps its current playlist in static state, and getStatus(app) reads back
 * the last outcome. load() clears that static playlist before each run. The tests call
 * onHandleIntent directly, so each result is ready when the call returns.
 */
package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
    private static final String LOAD = "com.talritor.com.Audio77320.PlaylistManager.action.LOAD";
    private static final String FILENAME = "com.talritor.com.PlaylistManager.extra.FILENAME";
    private static final String EXPAND = "com.talritor.com.Audio77320.PlaylistManager.action.EXPAND";
    private static final String ERROR = "com.talritor.com.Audio77320.PlaylistManager.broadcast.ERROR";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Index i of the uri, title, description and type arrays forms track i; "asset" is expected to
     * yield ASSET and "Remote" to yield REMOTE.
     */
    private static Playlist twoTracks() {
        return new PlaylistBuilder("Audio77320", "Audio77320/playlist_510289_544672_77320")
                .addTracksFromArrays(new String[] {"tone.wav", "http://127.0.0.1:8737/audio/tone.wav"},
                        new String[] {"Tone", "Remote tone"}, new String[] {"Bundled", ""},
                        new String[] {"asset", "Remote"})
                .build();
    }

    /**
     * Saves the playlist, then moves the file's timestamp ageMillis into the past.
     */
    private void saveAged(String filename, long ageMillis) throws Exception {
        // Writes the playlist into the app's files directory, reads the JSON back and rewrites
        // only its "timestamp" field.
        new PlaylistStore(twoTracks()).write(app, filename);
        JSONObject file = new JSONObject(new String(Files.readAllBytes(
                app.getFileStreamPath(filename).toPath()), "UTF-8"));
        // For example DAY - 60000 puts the save 86340000 ms in the past, one minute inside the
        // limit.
        file.put("timestamp", System.currentTimeMillis() - ageMillis);
        FileOutputStream out = new FileOutputStream(app.getFileStreamPath(filename));
        out.write(file.toString().getBytes("UTF-8"));
        out.close();
    }

    private PlaylistStatus load(String filename) {
        // Clearing the static playlist first keeps a playlist from an earlier test or load from
        // passing the check.
        Audio77320_PlaylistManager.setCurrentPlaylist(null);
        Audio77320_PlaylistManager manager = Robolectric.buildService(Audio77320_PlaylistManager.class).create().get();
        // Called directly on the test thread rather than through the service's worker.
        manager.onHandleIntent(new Intent(LOAD).putExtra(FILENAME, filename));
        return Audio77320_PlaylistManager.getStatus(app);
    }

    @Test
    public void buildsOneTrackPerIndexOfTheFourArrays() {
        Playlist playlist = twoTracks();
        assertEquals(2, playlist.size());
        assertEquals("Audio77320/playlist_510289_544672_77320", playlist.getAudioFolder());
        AudioItem asset = playlist.getItem(0);
        assertEquals("tone.wav", asset.getUri());
        assertEquals("Tone", asset.getTitle());
        assertEquals("Bundled", asset.getDescription());
        assertEquals(TrackType.ASSET, asset.getTrackType());
        assertEquals(TrackType.REMOTE, playlist.getItem(1).getTrackType());
    }

    @Test
    public void loadTakesAFileSavedWithinADay() throws Exception {
        // One minute under a day is expected to load as FRESH, with the same id and second URI as
        // saved.
        saveAged("fresh.json", DAY - 60000L);
        assertEquals(PlaylistStatus.FRESH, load("fresh.json"));
        Playlist loaded = Audio77320_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio77320", loaded.getId());
        assertEquals("http://127.0.0.1:8737/audio/tone.wav", loaded.getItemUri(1));
    }

    @Test
    public void loadRejectsAFileOlderThanADayOrMissing() throws Exception {
        // One minute over a day gives STALE and leaves the playlist unset; a file never written
        // gives NOT_FOUND.
        saveAged("stale.json", DAY + 60000L);
        assertEquals(PlaylistStatus.STALE, load("stale.json"));
        assertNull(Audio77320_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.NOT_FOUND, load("absent.json"));
    }

    /** An expansion of the screen's arrays as the screen asks for it, less the types array when withTypes is false. */
    private PlaylistStatus expand(Audio77320_PlaylistManager manager, boolean withTypes) {
        // The extras carry resource ids of the screen's arrays, not the arrays themselves.
        Intent intent = new Intent(EXPAND)
                .putExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77320_track_files)
                .putExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77320_track_titles)
                .putExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio77320_track_descriptions);
        if (withTypes) {
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77320_track_types);
        }
        manager.onHandleIntent(intent);
        return Audio77320_PlaylistManager.getStatus(app);
    }

    private int errorBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts ERROR broadcasts among all broadcasts recorded in the current test.
            count += ERROR.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void expansionEndsInOneErrorWhenCancelledOrAnArrayIsMissing() {
        Audio77320_PlaylistManager.setCurrentPlaylist(twoTracks());
        Audio77320_PlaylistManager manager = Robolectric.buildService(Audio77320_PlaylistManager.class).create().get();
        // Leaving out the types array is expected to give ERROR_EXPANDING and exactly one error
        // broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, expand(manager, false));
        assertEquals(1, errorBroadcasts());

        // The cancel action goes through onStartCommand. The next full expansion is then expected
        // to report CANCELLED_EXPANDING and a second error broadcast, bringing the count to 2.
        manager.onStartCommand(new Intent("com.talritor.com.Audio77320.PlaylistManager.action.CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, expand(manager, true));
        assertEquals(2, errorBroadcasts());
    }

    @Test
    public void expansionReplacesThePlaylistEntryByItsEntries() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path under /lists/ gets the same two-entry M3U body.
        server.createContext("/lists/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The first entry has duration -1 and an absolute path; the second has duration 12
                // and a relative file name.
                byte[] body = "#EXTM3U\n#EXTINF:-1,Live\n/live\n#EXTINF:12,Song\nsong.mp3\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist playlist = new PlaylistBuilder("Audio77320", "folder")
                    .addTracksFromArrays(new String[] {"tone.wav", base + "/lists/radio.m3u"},
                            new String[] {"Tone", "Radio list"}, new String[] {"", ""},
                            new String[] {"asset", "playlist"})
                    .build();
            // Two array entries give three tracks: the asset stays first, and the playlist entry
            // is replaced in place by its two entries.
            assertEquals(3, playlist.size());
            assertEquals("tone.wav", playlist.getItemUri(0));
            // Standard URL resolution is expected: "/live" against the server root, "song.mp3"
            // against the list's /lists/ directory. A duration of -1 is expected to give STREAM
            // and 12 to give REMOTE.
            assertEquals(base + "/live", playlist.getItemUri(1));
            assertEquals(TrackType.STREAM, playlist.getItem(1).getTrackType());
            assertEquals("Live", playlist.getItem(1).getTitle());
            assertEquals(base + "/lists/song.mp3", playlist.getItemUri(2));
            assertEquals(TrackType.REMOTE, playlist.getItem(2).getTrackType());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void expansionFailsWhenThePlaylistFileCannotBeFetched() throws Exception {
        // With no context registered, the JDK server answers every request with 404, so the list
        // cannot be fetched.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        try {
            PlaylistBuilder builder = new PlaylistBuilder("Audio77320", "folder")
                    .addTracksFromArrays(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/radio.m3u"},
                            new String[] {"Radio list"}, new String[] {""}, new String[] {"playlist"});
            // Failing to fetch the list is expected to make build() return null rather than a
            // partial playlist.
            assertNull(builder.build());
        } finally {
            server.stop(0);
        }
    }
}
