package com.talritor.com;

/**
 * Receives a metadata load result for one item.
 */
final class TrackCallback
implements TrackLoadCallback {
    final AudioItem owner;
    final Audio77283 owner2;

    TrackCallback(Audio77283 audio77283, AudioItem audioItem) {
        this.owner2 = audio77283;
        this.owner = audioItem;
    }

    @Override
    public final void onLoadError(String string, int n) {
        String string2 = "onError: " + n + " for: " + string;
        // Codes -3 and -1 keep the failing input in mLastBadUrl; other codes are only described.
        switch (n) {
            case -3: 
            case -1: {
                this.owner2.mLastBadUrl = string;
            }
        }
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackMetadata) {
        Audio77283.postTrackInfo(this.owner2, this.owner, trackMetadata);
    }
}
