/*
 * Forwards loaded metadata for its item to the activity's postTrackInfo. A load error with status
 * -3 or -1 stores the failing URL in lastBadUrl; any other status is ignored.
 */
package com.talritor.com;

final class TrackLoadListener implements TrackLoadCallback {
    final Audio144909 activity;
    final AudioItem item;

    TrackLoadListener(Audio144909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(TrackMetadata metadata) {
        this.activity.postTrackInfo(this.item, metadata);
    }

    @Override
    public void onLoadError(String url, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                this.activity.lastBadUrl = url;
                return;
            default:
                return;
        }
    }
}
