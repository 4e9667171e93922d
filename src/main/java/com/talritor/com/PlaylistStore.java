/*
 * Turns a Playlist into a JSON file in the app's private storage and back again. write stamps the
 * file with the current time. A load calls readHeader, which reads the whole file and keeps its
 * timestamp and playlist object, then readPlaylist, which builds the Playlist from that object.
 * The volatile state records the progress of either task and can be set to CANCELLED from another
 * thread; only readHeader checks it before starting. JSON errors reach callers as IOException.
 */
package com.talritor.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist as a JSON file in the app's private files:
 * {"timestamp": ms of the write, "playlist": {...}}. A load reads the file and its timestamp with
 * readHeader, then turns the body into a Playlist with readPlaylist. The playlist manager sets
 * state to CANCELLED from another thread to cancel a pending read.
 */
final class PlaylistStore {
    /**
     * Shared with the manager's thread, which sets it to CANCELLED to stop a read that has not yet
     * begun.
     */
    volatile TaskState state = TaskState.PENDING;
    /**
     * Milliseconds stamped by write, filled in by readHeader.
     */
    long timestamp;
    private Playlist playlist;
    /**
     * The "playlist" object kept by readHeader for readPlaylist; null until a read succeeds.
     */
    private JSONObject body;

    /**
     * Form for loading; write needs the playlist given to the other constructor.
     */
    PlaylistStore() {
    }

    PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file and its timestamp. A missing file throws FileNotFoundException. A cancelled
     * store returns without reading.
     */
    void readHeader(Context context, String filename) throws IOException {
        if (state == TaskState.CANCELLED) {
            return;
        }
        state = TaskState.RUNNING;
        try {
            InputStream in = context.openFileInput(filename);
            // The whole file is gathered in memory before parsing, up to 4096 bytes per read.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            JSONObject file = new JSONObject(bytes.toString("UTF-8"));
            timestamp = file.getLong("timestamp");
            body = file.getJSONObject("playlist");
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
        // A cancel that lands during the read leaves state at CANCELLED, even though timestamp and
        // body are already set.
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    /**
     * The playlist of the file read by readHeader.
     */
    Playlist readPlaylist(Context context) throws IOException {
        // Null when readHeader was not called, was cancelled before reading, or failed before the
        // body was kept.
        if (body == null) {
            return null;
        }
        try {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = body.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // A track missing any of the four keys throws, which fails the whole read; the
                // type must be an exact TrackType name.
                items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), TrackType.valueOf(track.getString("type"))));
            }
            // org.json drops a key that is put with a null value, so write leaves such fields out.
            // The null fallback restores them: a playlist without a title reads back with a null
            // title.
            Playlist result = new Playlist(body.optString("id", null), body.optString("audioFolder", null), items);
            result.title = body.optString("title", null);
            result.description = body.optString("description", null);
            result.category = body.optString("category", null);
            result.language = body.optString("language", null);
            result.coverArt = body.optString("coverArt", null);
            result.tags = body.optString("tags", null);
            JSONArray types = body.optJSONArray("trackTypes");
            if (types != null) {
                result.trackTypes = new String[types.length()];
                for (int i = 0; i < types.length(); i++) {
                    result.trackTypes[i] = types.getString(i);
                }
            }
            // Missing numbers read back as 0.
            result.position = body.optInt("position");
            result.flags = body.optInt("flags");
            result.version = body.optInt("version");
            result.creationTime = body.optLong("creationTime");
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the playlist, stamped with the current time.
     */
    void write(Context context, String filename) throws IOException {
        // write starts even on a cancelled store and sets RUNNING over CANCELLED.
        state = TaskState.RUNNING;
        try {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks()) {
                JSONObject track = new JSONObject();
                track.put("uri", item.getUri());
                track.put("title", item.getTitle());
                track.put("description", item.getDescription());
                track.put("type", item.getTrackType().name());
                tracks.put(track);
            }
            JSONObject data = new JSONObject();
            data.put("id", playlist.getId());
            data.put("audioFolder", playlist.getAudioFolder());
            data.put("title", playlist.getTitle());
            data.put("description", playlist.getDescription());
            data.put("category", playlist.getCategory());
            data.put("language", playlist.getLanguage());
            data.put("coverArt", playlist.getCoverArt());
            data.put("tags", playlist.getTags());
            // Left out when null, so readPlaylist leaves trackTypes null rather than empty.
            if (playlist.getTrackTypes() != null) {
                JSONArray types = new JSONArray();
                for (String type : playlist.getTrackTypes()) {
                    types.put(type);
                }
                data.put("trackTypes", types);
            }
            data.put("position", playlist.getPosition());
            data.put("flags", playlist.getFlags());
            data.put("version", playlist.getVersion());
            data.put("creationTime", playlist.getCreationTime());
            data.put("tracks", tracks);
            JSONObject file = new JSONObject();
            file.put("timestamp", System.currentTimeMillis());
            file.put("playlist", data);
            // MODE_PRIVATE replaces any earlier file of this name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(file.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
        // Reached only after the bytes are written and the stream is closed.
        state = TaskState.FINISHED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean hasFailed() {
        return state == TaskState.FAILED;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }
}
