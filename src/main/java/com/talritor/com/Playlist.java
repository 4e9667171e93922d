package com.talritor.com;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track and the play settings. One instance is
 * shared by the screen, its list adapter and AudioService, which change it in place.
 */
public final class Playlist {
    private final String id;
    private final String audioFolder;
    private final List<AudioItem> tracks;
    /**
     * Play order for SHUFFLE as indexes into tracks; null until shuffle() runs.
     */
    private List<Integer> shuffleOrder;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;

    // Data the playlist managers copy from the template into the expanded playlist.
    String title;
    String description;
    String category;
    String language;
    String coverArt;
    String tags;
    String[] trackTypes;
    int position;
    int flags;
    int version;
    long creationTime;

    /**
     * tracks is kept, not copied, so outside changes show through; getTracks gives only a
     * read-only view.
     */
    Playlist(String id, String audioFolder, List<AudioItem> tracks) {
        this.id = id;
        this.audioFolder = audioFolder;
        this.tracks = tracks;
    }

    /**
     * True if some entry of the track type array is an expandable playlist entry. The two arrays
     * are parallel; only indexes present in both count.
     */
    static boolean hasExpandableTracks(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type without a matching file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlaylistBuilder.parseTrackType(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before comparing playlists. Playlists keep no cached comparison data, so there is
     * nothing to clear.
     */
    static void prepareComparison() {
    }

    String getId() {
        return id;
    }

    String getAudioFolder() {
        return audioFolder;
    }

    int size() {
        return tracks.size();
    }

    List<AudioItem> getTracks() {
        return Collections.unmodifiableList(tracks);
    }

    AudioItem getItem(int index) {
        // An index out of range gives null rather than throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getItemUri(int index) {
        return isValidIndex(index) ? tracks.get(index).getUri() : null;
    }

    /**
     * Matches by isSameTrack, not by reference, and returns the first match.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every track's URI must be non-null; a null uri argument simply matches nothing.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /**
     * SEQUENTIAL drops the shuffle order, so next and previous follow the list again.
     */
    void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        // Any mode other than SHUFFLE drops the order, and coming back to SHUFFLE later builds a
        // fresh one.
        if (mode != PlaylistMode.SHUFFLE) {
            shuffleOrder = null;
        }
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    /**
     * Makes a new random play order. The rows keep their order; next and previous follow the
     * shuffled order while the mode is SHUFFLE.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        // For three tracks this could give [2, 0, 1] while the rows stay 0, 1, 2.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Indexes in play order.
     */
    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // A size change in tracks makes a fresh order, so no index is skipped or out of range.
            if (shuffleOrder == null || shuffleOrder.size() != tracks.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is rebuilt on each call; nothing is cached.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the current index to the next track in play order. A manual move wraps from the last
     * track to the first. At the end of a track, ONE_TRACK keeps the track, ALL_TRACKS wraps, and
     * OFF stops at the last track. Returns false, leaving the index alone, when there is no next
     * track.
     */
    boolean moveToNext(TrackAdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only at END_OF_TRACK; a manual next still moves on.
        if (reason == TrackAdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so play starts at order[0]. In order [2, 0, 1]
        // with current 0, next is track 1.
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            // Only a manual move or ALL_TRACKS wraps to the start.
            if (reason == TrackAdvanceReason.END_OF_TRACK && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Moves the current index to the previous track in play order. Returns false, leaving the
     * index alone, at the first track.
     */
    boolean moveToPrevious() {
        // With no current track or no tracks, previous is below 0 and nothing moves. No mode wraps
        // backwards.
        List<Integer> order = playOrder();
        int previous = order.indexOf(currentIndex) - 1;
        if (previous < 0) {
            return false;
        }
        currentIndex = order.get(previous);
        return true;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
    }

    /**
     * True only for this very instance.
     */
    boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * True for the same logical playlist (same id), also when it was reloaded or expanded into
     * another instance.
     */
    boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even this same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True when other is another instance of this playlist, which should then replace this one.
     */
    boolean needsUpdateFrom(Playlist other) {
        // False for this very instance even though it is the same playlist.
        return other != this && isSamePlaylist(other);
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getCategory() {
        return category;
    }

    String getLanguage() {
        return language;
    }

    String getCoverArt() {
        return coverArt;
    }

    String getTags() {
        return tags;
    }

    String[] getTrackTypes() {
        return trackTypes;
    }

    int getPosition() {
        return position;
    }

    int getFlags() {
        return flags;
    }

    int getVersion() {
        return version;
    }

    long getCreationTime() {
        return creationTime;
    }
}
