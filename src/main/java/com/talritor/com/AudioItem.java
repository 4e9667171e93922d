package com.talritor.com;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its location (an asset path relative to the playlist folder, or an
 * http URL), title, description and kind.
 */
public final class AudioItem implements Parcelable {
    /**
     * Its uri is empty, so it never matches a track with a real location.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        // Nulls become empty strings, so the string getters never return null and isSameTrack can
        // call equals directly.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType;
    }

    /**
     * A shared item that is never the same track as a real one (its uri is empty).
     */
    static AudioItem emptyItem() {
        return EMPTY;
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    /**
     * Tracks built from the arrays carry no artist, album or year; the track-info dialog reads
     * them from the file at run time.
     */
    String getArtist() {
        return "";
    }

    String getAlbum() {
        return "";
    }

    String getYear() {
        return "";
    }

    TrackType getTrackType() {
        return trackType;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A network item: a remote file or a live stream.
     */
    boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    boolean isDownloadable() {
        // Only remote files can be downloaded; live streams cannot, though both count as remote.
        return trackType == TrackType.REMOTE;
    }

    /**
     * Live streams get their URL appended to the share and now-playing text.
     */
    boolean shouldShareUri() {
        return trackType == TrackType.STREAM;
    }

    boolean isSameTrack(AudioItem other) {
        // Tracks match by uri alone; title, description and kind are ignored.
        return other != null && uri.equals(other.uri);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // False whenever a is null, even when b is null as well.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: uri, title, description, then the kind's name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, which matches the write order. An unknown
            // kind name makes valueOf throw.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
