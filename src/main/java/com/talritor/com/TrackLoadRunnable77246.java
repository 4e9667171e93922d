/*
 * Applies a stream's status figures to the screen's track-info fields through setStreamTrackInfo,
 * then removes the progress dialog (id 3). The scroll is reset to 0 so the dialog opens at its
 * top.
 */
package com.talritor.com;

/**
 * Shows dialog 2 for the item, then checks its URI against the last failing URL.
 */
final class TrackLoadRunnable77246 implements Runnable {
    final Audio77246 activity;
    final AudioItem item;
    final TrackMetadata metadata;

    TrackLoadRunnable77246(Audio77246 activity, AudioItem item, TrackMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        // Fields are filled before showDialog(2), so the dialog finds this track's values when it
        // is created or prepared.
        this.activity.setStreamTrackInfo(this.item, this.metadata);
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        this.activity.isDifferentFromLastBad(this.item.getUri());
    }
}
