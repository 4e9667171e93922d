package com.talritor.com;

/**
 * Shows dialog 2 for the item, then starts loading its cache entry.
 */
final class PlayTrackRunnable77246 implements Runnable {
    final Audio77246 activity;
    final AudioItem item;
    final TrackMetadata trackSource;

    PlayTrackRunnable77246(Audio77246 activity, AudioItem item, TrackMetadata trackSource) {
        this.activity = activity;
        this.item = item;
        this.trackSource = trackSource;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.setStreamTrackInfo(this.item, this.trackSource);
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        this.activity.isDifferentFromLastBad(this.item.getUri());
    }
}
