/*
 * Receives the result of loading one track. Metadata goes to the screen's postTrackInfo with this
 * item, and error codes -3 and -1 store the failing URL in lastBadUrl.
 */
package com.talritor.com;

/**
 * Passes loaded track metadata on and records the URL on certain errors.
 */
final class ItemLoadCallback implements TrackLoadCallback {
    final Audio77281 audio;
    final AudioItem item;

    ItemLoadCallback(Audio77281 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(TrackMetadata metadata) {
        audio.postTrackInfo(item, metadata);
    }

    @Override
    public void onLoadError(String url, int what) {
        // Any other code is ignored, leaving lastBadUrl unchanged.
        switch (what) {
            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
        }
    }
}
