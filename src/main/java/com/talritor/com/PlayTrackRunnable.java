package com.talritor.com;

/**
 * Shows dialog 2 for the item, then starts loading its cache entry.
 */
final class PlayTrackRunnable implements Runnable {
    final Audio144909 activity;
    final AudioItem item;
    final TrackMetadata trackSource;

    PlayTrackRunnable(Audio144909 activity, AudioItem item, TrackMetadata trackSource) {
        this.activity = activity;
        this.item = item;
        this.trackSource = trackSource;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Audio144909.describeItem(this.activity, this.item, this.trackSource);
        Audio144909.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Audio144909.startCacheLoad(this.activity, this.item.getId());
    }
}
