/*
 * Receives the metadata load result for one item. On success, it passes that item and its metadata
 * to Audio77283.postTrackInfo. On error, it may store the failing URL on the owner.
 */
package com.talritor.com;

final class TrackCallback
implements TrackLoadCallback {
    final AudioItem item;
    final Audio77283 owner;

    TrackCallback(Audio77283 audio77283, AudioItem audioItem) {
        this.owner = audio77283;
        this.item = audioItem;
    }

    @Override
    public final void onLoadError(String url, int statusCode) {
        // Codes -3 and -1 keep the failing URL in mLastBadUrl; other codes are ignored.
        switch (statusCode) {
            case -3: 
            case -1: {
                this.owner.mLastBadUrl = url;
            }
        }
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackMetadata) {
        Audio77283.postTrackInfo(this.owner, this.item, trackMetadata);
    }
}
