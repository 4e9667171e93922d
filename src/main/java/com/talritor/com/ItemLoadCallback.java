package com.talritor.com;

/**
 * Passes loaded track metadata on and records the URL on certain errors.
 */
final class ItemLoadCallback implements TrackLoadCallback {
    final Audio77281 audio;
    final AudioItem item;

    ItemLoadCallback(Audio77281 audio, AudioItem itm) {
        this.audio = audio;
        this.item = itm;
    }

    @Override
    public void onTrackLoaded(TrackMetadata m) {
        audio.postTrackInfo(item, m);
    }

    @Override
    public void onLoadError(String url, int what) {
        // The message is built but never used.
        String msg = "onError: " + what + " for: " + url;
        switch (what) {
            // Only codes -3 and -1 record the URL; every other code is ignored.
            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
        }
    }
}
