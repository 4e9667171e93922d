package com.talritor.com;

/**
 * Passes loaded track metadata on and records the URL on certain errors.
 */
final class ItemLoadCallback142874 implements TrackLoadCallback {
    final Audio142874 audio;
    final AudioItem item;

    ItemLoadCallback142874(Audio142874 audio, AudioItem itm) {
        this.audio = audio;
        this.item = itm;
    }

    @Override
    public void onTrackLoaded(TrackMetadata m) {
        audio.showTrackInfo(item, m);
    }

    @Override
    public void onLoadError(String url, int code) {
        switch (code) {
            // Only codes -3 and -1 record the URL; every other code is ignored.
            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
        }
    }
}
