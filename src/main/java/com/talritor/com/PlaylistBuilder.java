package com.talritor.com;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist. The screens use it with a Context to build their playlist from the four track
 * arrays, or an empty template for the playlist manager. The manager uses it with the template's
 * id and folder to expand: build() then fetches every "playlist" entry (an M3U file) and puts its
 * entries in its place. Such a build runs on the manager's worker thread and can be cancelled.
 */
final class PlaylistBuilder {
    /**
     * Null for a playlist built by a screen; build then uses the activity class name as the id.
     */
    private String id;
    private String audioFolder;
    private String activityClassName;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private String title;
    private String description;
    private String category;
    private String language;
    private String coverArt;
    private String tags;
    private String[] trackTypes;
    private int position;
    private int flags;
    private int version;
    private long creationTime;
    /**
     * Volatile because cancel() is called from another thread while build() runs on the manager's
     * worker thread.
     */
    private volatile TaskState state = TaskState.PENDING;

    /**
     * The screens' form; the context for the track arrays is given to setResources.
     */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String audioFolder) {
        this.id = id;
        this.audioFolder = audioFolder;
    }

    /**
     * Reads a word of the AudioNNN_track_types arrays.
     */
    static TrackType parseTrackType(String word) {
        // Locale.US keeps upper-casing independent of the device locale. " remote " becomes
        // REMOTE; a word that is no constant name throws IllegalArgumentException.
        return TrackType.valueOf(word.trim().toUpperCase(Locale.US));
    }

    PlaylistBuilder setAudioFolder(String audioFolder) {
        this.audioFolder = audioFolder;
        return this;
    }

    /**
     * Adds one track per index of the four parallel string-array resources.
     */
    PlaylistBuilder setResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        Resources resources = context.getResources();
        return addTracksFromArrays(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
    }

    /**
     * AUTOMATIC, the only load mode, is how every playlist is built, so nothing is kept.
     */
    PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * The screen's class name; it is the id of a playlist built by a screen.
     */
    PlaylistBuilder setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    PlaylistBuilder addTracks(List<AudioItem> items) {
        if (items != null) {
            // A null list adds nothing.
            tracks.addAll(items);
        }
        return this;
    }

    PlaylistBuilder addTracksFromArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // The files array sets the count. A shorter titles, descriptions or types array throws
        // ArrayIndexOutOfBoundsException, and extra entries in the longer ones are ignored.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], parseTrackType(trackTypes[i])));
        }
        return this;
    }

    PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    PlaylistBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    PlaylistBuilder setCoverArt(String coverArt) {
        this.coverArt = coverArt;
        return this;
    }

    PlaylistBuilder setTags(String tags) {
        this.tags = tags;
        return this;
    }

    PlaylistBuilder setTrackTypes(String[] trackTypes) {
        this.trackTypes = trackTypes;
        return this;
    }

    PlaylistBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    PlaylistBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    PlaylistBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    PlaylistBuilder setCreationTime(long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    /**
     * Returns the playlist, with each "playlist" entry replaced by the entries of its file; null
     * when a fetch fails or the build is cancelled.
     */
    Playlist build() {
        // A builder cancelled before it starts fetches nothing.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.RUNNING;
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            for (AudioItem track : tracks) {
                // Cancel is checked between tracks, so a fetch already in progress runs to its end
                // first.
                if (state == TaskState.CANCELLED) {
                    return null;
                }
                if (track.getTrackType() == TrackType.PLAYLIST) {
                    // Fetched entries are only REMOTE or STREAM, so expansion is one level deep.
                    items.addAll(fetchEntries(track.getUri()));
                } else {
                    items.add(track);
                }
            }
        } catch (IOException e) {
            // Any IOException, including a malformed URL, discards the whole playlist rather than
            // keeping the entries fetched so far.
            e.printStackTrace();
            state = TaskState.FAILED;
            return null;
        }
        // An id given to the constructor takes precedence over the activity class name.
        Playlist playlist = new Playlist(id != null ? id : activityClassName, audioFolder, items);
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        playlist.title = title;
        playlist.description = description;
        playlist.category = category;
        playlist.language = language;
        playlist.coverArt = coverArt;
        playlist.tags = tags;
        playlist.trackTypes = trackTypes;
        playlist.position = position;
        playlist.flags = flags;
        playlist.version = version;
        playlist.creationTime = creationTime;
        // This is checked again so that a cancel during the last fetch still returns null.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.FINISHED;
        return playlist;
    }

    /**
     * Reads an extended M3U file: "#EXTINF:seconds,title" before each URL line; -1 seconds marks a
     * live stream, anything else a remote file. URL lines may be relative to the file's URL.
     */
    private static List<AudioItem> fetchEntries(String playlistUrl) throws IOException {
        List<AudioItem> entries = new ArrayList<AudioItem>();
        URL base = new URL(playlistUrl);
        // The file is read as UTF-8 whatever charset the server declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
        try {
            // Title and type from an #EXTINF line apply only to the next URL line. A URL without
            // one gets "" and REMOTE.
            String entryTitle = "";
            TrackType entryType = TrackType.REMOTE;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // 8 is the length of "#EXTINF:". "#EXTINF:-1,News" gives "-1", STREAM, "News";
                    // "#EXTINF:95" gives "95", REMOTE, "".
                    String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    entryType = "-1".equals(seconds.trim()) ? TrackType.STREAM : TrackType.REMOTE;
                    entryTitle = comma < 0 ? "" : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // A relative line resolves against the file's URL: "b.mp3" in
                    // ".../lists/a.m3u" becomes ".../lists/b.mp3".
                    entries.add(new AudioItem(new URL(base, line).toString(), entryTitle, "", entryType));
                    entryTitle = "";
                    entryType = TrackType.REMOTE;
                }
            }
        } finally {
            reader.close();
        }
        return entries;
    }

    void cancel() {
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }
}
