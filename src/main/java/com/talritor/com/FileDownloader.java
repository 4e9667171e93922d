/*
 * Runs each download request on the IntentService's single worker thread: it checks the target
 * file, opens an HTTP connection, filters by status and MIME type, and streams the body to disk
 * while watching for a cancel. A CANCEL intent is caught in onStartCommand so it sets cancelUri at
 * once, and the copy loop compares that field with its own URI after each read. Every outcome goes
 * out through reply(), whose broadcast carries FROM_URI and TO_PATH so receivers can match it to
 * the request.
 */
package com.talritor.com;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into the file TO_PATH, one intent at a time on its worker thread, and reports
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE) by broadcast.
 */
public class FileDownloader extends IntentService {

    /**
     * URI whose running download is to stop; written on the main thread, read on the worker.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here because intents reach onHandleIntent one by one, so a queued
        // cancel would only run after the download it is meant to stop.
        if (intent != null && "com.talritor.com.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only a running download whose URI equals this value stops; a cancel for a request
            // still waiting in the queue is wiped when that request starts, because onHandleIntent
            // clears the field first.
            cancelUri = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent still reaches here, since super queued it; it was already acted on in
        // onStartCommand, so it is dropped.
        if (intent == null || "com.talritor.com.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.talritor.com.extra.FROM_URI");
        String path = intent.getStringExtra("com.talritor.com.extra.TO_PATH");
        File file = new File(path);
        // Clears a cancel left over from an earlier request so it cannot stop this one.
        cancelUri = null;
        // Without OVERWRITE an existing file is kept and ERROR is sent; no DOWNLOADING broadcast
        // goes out in that case.
        if (file.exists() && !intent.getBooleanExtra("com.talritor.com.extra.OVERWRITE", false)) {
            broadcastError(uri, path, "File exists: " + path);
            return;
        }
        broadcast("com.talritor.com.FileDownloader.broadcast.DOWNLOADING", uri, path);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.talritor.com.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200, even 204 or 206, becomes an ERROR such as "HTTP 404 Not Found",
            // and the output file is never opened.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(uri, path, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.talritor.com.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // For example "Audio/MPEG; charset=x" becomes "audio/mpeg"; the refused list must
                // hold lower-case types for contains to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    broadcastError(uri, path, "Unacceptable MIME type: " + mimeType);
                    return;
                }
            }

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // The file is created or truncated only here, after the status and MIME checks have
            // passed.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes, so a cancel takes effect within
                    // one buffer; the chunk just read is not written.
                    if (uri.equals(cancelUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams close on every path out of the loop, including an IOException
                // thrown by read or write.
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed before CANCELLED is sent, so receivers never see a
                // truncated file at TO_PATH.
                file.delete();
                broadcast("com.talritor.com.FileDownloader.broadcast.CANCELLED", uri, path);
                return;
            }

            // DOWNLOADED also echoes the request's AUTOPLAY flag, false when the request did not
            // set it.
            sendBroadcast(reply("com.talritor.com.FileDownloader.broadcast.DOWNLOADED", uri, path)
                    .putExtra("com.talritor.com.extra.AUTOPLAY", intent.getBooleanExtra("com.talritor.com.extra.AUTOPLAY", false)));
        } catch (IOException e) {
            // Any IOException, from a malformed URL to a dropped connection, deletes whatever is
            // at the path and sends the exception text as ERROR_MESSAGE.
            file.delete();
            broadcastError(uri, path, e.toString());
        } finally {
            if (connection != null) {
                // Runs after the early returns as well, so each opened connection is released.
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, String uri, String path) {
        sendBroadcast(reply(action, uri, path));
    }

    private void broadcastError(String uri, String path, String message) {
        sendBroadcast(reply("com.talritor.com.FileDownloader.broadcast.ERROR", uri, path)
                .putExtra("com.talritor.com.extra.ERROR_MESSAGE", message));
    }

    private static Intent reply(String action, String uri, String path) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category of an intent
        // has to appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talritor.com.extra.FROM_URI", uri);
        intent.putExtra("com.talritor.com.extra.TO_PATH", path);
        return intent;
    }
}
