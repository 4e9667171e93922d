package com.talritor.com;

/**
 * Hands the loaded metadata to the activity together with the item it was requested for.
 */
final class ItemLoadListener77318 implements TrackLoadCallback {
    final Audio77318 activity;
    final AudioItem item;

    ItemLoadListener77318(Audio77318 audio77318, AudioItem audioItem) {
        this.activity = audio77318;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    /**
     * Only codes -3 and -1 keep the URL on the activity, and every other code is ignored.
     */
    @Override
    public final void onLoadError(String url, int statusCode) {
        // -3 and -1 match HtmlFetchTask's ERROR_NOT_STATUS_PAGE and ERROR_UNREADABLE; HTTP status
        // codes fall to default.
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
