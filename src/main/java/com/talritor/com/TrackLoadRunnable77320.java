/*
 * Removes the progress dialog (id 3) and fills the fields through the static
 * Audio77320.setTrackInfo, which takes the screen as its first argument. It then resets the scroll
 * to 0, marks the info as showing and opens dialog 2.
 */
package com.talritor.com;

final class TrackLoadRunnable77320 implements Runnable {
    final Audio77320 activity;
    final AudioItem item;
    final TrackMetadata result;

    TrackLoadRunnable77320(Audio77320 audio77320, AudioItem audioItem, TrackMetadata trackMetadata) {
        this.activity = audio77320;
        this.item = audioItem;
        this.result = trackMetadata;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio77320.setTrackInfo(this.activity, this.item, this.result);
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
