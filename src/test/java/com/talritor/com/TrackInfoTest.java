/*
 * Tests the two metadata tasks: HtmlFetchTask against the local stream server's status page, and
 * AssetDescriptorTask against the bundled tone through Robolectric's metadata retriever shadow.
 * The callback adds each outcome to results, successes as TrackMetadata and errors as "url code"
 * strings, so one list shows both the order and the kind of callbacks. run waits for the
 * background work, then idles the main looper so onPostExecute reaches the callback before the
 * assertions. The server is stopped after each test, so the next start clears its listeners and
 * peak count.
 */
package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds TrackMetadata and String entries in the order the callbacks arrive.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final TrackLoadCallback callback = new TrackLoadCallback() {
        @Override
        public void onTrackLoaded(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onLoadError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    @After
    public void stopServer() {
        StreamServer.stop();
    }

    /**
     * get only waits for doInBackground; the result is posted to the paused main looper, so idling
     * is what delivers it to the callback.
     */
    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfTheLiveStreamGivesItsFigures() throws Exception {
        StreamServer.start(StreamServer.port());
        String streamUrl = "http://127.0.0.1:" + StreamServer.port() + StreamServer.STREAM_PATH;
        InputStream listener = new URL(streamUrl).openStream();
        // The server registers a listener before sending headers, so once this read returns the
        // status page already counts it.
        listener.read(new byte[64]);

        run(new HtmlFetchTask(callback).execute(streamUrl));
        // Closed only after the fetch, so the counts stay at one for the whole request.
        listener.close();

        TrackMetadata metadata = (TrackMetadata)results.get(0);
        // One connection gives current, peak and unique counts of 1; status is fixed at 1 and max
        // at 32; the bitrate is byteRate*8/1000, so a byte rate of 16000 gives 128.
        assertEquals(Arrays.asList(1, 1, 1, 32, 1, 128), Arrays.asList(metadata.getCurrentListeners(),
                metadata.getStreamStatus(), metadata.getPeakListeners(), metadata.getMaxListeners(),
                metadata.getUniqueListeners(), metadata.getBitrate()));
        // The server builds this text from the file's artist and title tags, joined by " - ".
        assertEquals("Stand-in Artist - Test Tone", metadata.getSongTitle());
    }

    @Test
    public void unreadableStatusPageFailsWithItsUrlAndGivesEmpty() throws Exception {
        // Port 0 picks a free port; closing the socket at once leaves nothing listening there, so
        // the fetch is refused.
        ServerSocket socket = new ServerSocket(0);
        String streamUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();

        run(new HtmlFetchTask(callback).execute(streamUrl));

        // The error with code -1 must come first, and an empty metadata result must follow it.
        assertEquals(Arrays.asList(streamUrl + " -1", TrackMetadata.empty()), results);
    }

    @Test
    public void pageThatIsNotAStatusPageIsRefusedAndSongKeepsItsCommas() {
        // A body that is not comma-separated figures gives null instead of half-filled metadata.
        assertNull(HtmlFetchTask.parse("<html><body>Server full</body></html>"));
        // Only the first six fields are split off; everything after them, commas included, is the
        // title.
        assertEquals("A, B", HtmlFetchTask.parse("<body>2,1,3,32,2,128,A, B</body>").getSongTitle());
    }

    @Test
    public void assetTagsComeThroughTheRetriever() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio77320/playlist_510289_544672_77320/tone.wav");
        // Built from the same descriptor, offset and length the task receives, so the shadow
        // matches its metadata to the task's call.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // A one-element array lets the lambda store its result while the holder itself stays
        // effectively final.
        final TrackInfo[] info = new TrackInfo[1];

        run(new AssetDescriptorTask(result -> info[0] = result).execute(descriptor));

        assertEquals(Arrays.asList("Artist", "Album", "2024"),
                Arrays.asList(info[0].getArtist(), info[0].getAlbum(), info[0].getYear()));
    }
}
