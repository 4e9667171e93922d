package com.talritor.com;

/**
 * The figures of a live stream's Shoutcast status page (7.html). empty() is the one instance that
 * stands for "no status fetched"; callers compare with it by identity.
 */
final class TrackMetadata {
    /**
     * All figures are zero and the title is empty; callers test with ==, so an equal new instance
     * would not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * The values are stored as given, with no checks.
     */
    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same instance, so an identity test against it is reliable.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /**
     * 1 while the station's source is on the air, 0 when it is off.
     */
    int getStreamStatus() {
        return streamStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    /**
     * In kbit/s.
     */
    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
