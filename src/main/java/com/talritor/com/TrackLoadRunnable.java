/*
 * Swaps the progress dialog for the track info dialog for one item. In order, it removes
 * DIALOG_GETTING_TRACK_INFO, stores the item and metadata on the owner, and resets the saved
 * scroll offset. It then marks the info as showing, shows DIALOG_TRACK_INFO, and finally passes
 * the item's URI to isNotLastBad.
 */
package com.talritor.com;

final class TrackLoadRunnable
implements Runnable {
    final Audio77283 owner;
    final TrackMetadata metadata;
    final AudioItem item;

    TrackLoadRunnable(Audio77283 audio77283, AudioItem audioItem, TrackMetadata trackMetadata) {
        this.owner = audio77283;
        this.item = audioItem;
        this.metadata = trackMetadata;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO);
        Audio77283.setTrackInfo(this.owner, this.item, this.metadata);
        Audio77283.resetTrackInfoScrollY(this.owner);
        this.owner.mShowingTrackInfo = true;
        this.owner.showDialog(Audio77283.DIALOG_TRACK_INFO);
        Audio77283.isNotLastBad(this.owner, this.item.getUri());
    }
}
