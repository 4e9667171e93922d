/*
 * Fetches a server status page on a background thread and turns its comma-separated text into
 * TrackMetadata. doInBackground stores the URL and an error code in fields and returns null on
 * failure; onPostExecute, on the main thread, reads those fields to report the error before
 * delivering an empty result, so the callback gets onTrackLoaded once per run.
 */
package com.talritor.com;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (7.html at the root of the stream's server) of a live stream
 * URL and parses it into TrackMetadata. On failure the callback gets onLoadError(url, code) and
 * then TrackMetadata.empty().
 */
final class HtmlFetchTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {
    /**
     * Negative so they cannot clash with HTTP status codes, which pass through the same errorCode
     * field.
     */
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private final TrackLoadCallback callback;
    private String url;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes doInBackground's
     * writes visible there.
     */
    private int errorCode;

    HtmlFetchTask(TrackLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection =
                    (HttpURLConnection)new URL(new URL(url), "/7.html").openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // The HTTP code itself, for example 404, is what onLoadError receives.
                    errorCode = code;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                // The whole body is buffered and decoded as UTF-8 before parsing.
                TrackMetadata metadata = parse(page.toString("UTF-8"));
                if (metadata == null) {
                    errorCode = ERROR_NOT_STATUS_PAGE;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
    }

    /**
     * The page's text is CurrentListeners,StreamStatus,PeakListeners,MaxListeners,UniqueListeners,
     * Bitrate,SongTitle (the song title may hold commas); null when it is not.
     */
    static TrackMetadata parse(String page) {
        // Tags are stripped and the split is capped at 7 parts: "<body>12,1,40,500,30,128,Song,
        // Part 2</body>" gives the title "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // A non-numeric value in any of the first six fields means the page is not a status
            // page.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onLoadError(url, errorCode);
            // Swapped in after onLoadError, so onTrackLoaded never receives null.
            metadata = TrackMetadata.empty();
        }
        callback.onTrackLoaded(metadata);
    }
}
