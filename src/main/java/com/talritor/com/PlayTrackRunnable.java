package com.talritor.com;

/**
 * Shows dialog 2 for the item, then checks its URI against the last bad status page.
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
        this.activity.setTrackInfo(this.item, this.trackSource);
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        this.activity.isDifferentFromLastBad(this.item.getUri());
    }
}
