/*
 * Once a stream's status is in, applyTrackMetadata fills the screen's fields from the item and
 * metadata, and the info dialog opens scrolled to its top. Only after that is the item's URI
 * compared with the last URL that failed.
 */
package com.talritor.com;

final class TrackLoadRunnable77281
implements Runnable {
    final Audio77281 owner;
    final TrackMetadata metadata;
    final AudioItem item;

    TrackLoadRunnable77281(Audio77281 activity, AudioItem audioItem, TrackMetadata trackMetadata) {
        this.owner = activity;
        this.item = audioItem;
        this.metadata = trackMetadata;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.applyTrackMetadata(this.item, this.metadata);
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        this.owner.isDifferentFromLastBad(this.item.getUri());
    }
}
