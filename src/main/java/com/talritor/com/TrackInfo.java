package com.talritor.com;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of an audio file; a tag the file lacks is null.
 */
final class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, so each getter can return null.
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // All tags are read here, so the retriever can be released once the constructor returns.
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
