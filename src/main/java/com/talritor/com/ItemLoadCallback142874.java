/*
 * Receives the outcome of loading one track. Metadata is handed to the screen's showTrackInfo with
 * this item, and error codes -3 and -1 record the URL in lastBadUrl.
 */
package com.talritor.com;

/**
 * Passes loaded track metadata on and records the URL on certain errors.
 */
final class ItemLoadCallback142874 implements TrackLoadCallback {
    final Audio142874 audio;
    final AudioItem item;

    ItemLoadCallback142874(Audio142874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public void onLoadError(String url, int code) {
        // Other codes fall through the switch and leave lastBadUrl as it was.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
        }
    }
}
