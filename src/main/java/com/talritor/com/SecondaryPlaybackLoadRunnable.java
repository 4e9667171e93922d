package com.talritor.com;

final class SecondaryPlaybackLoadRunnable implements Runnable {
    final Audio77320 activity;
    final AudioItem item;
    final TrackMetadata result;

    SecondaryPlaybackLoadRunnable(Audio77320 audio77320, AudioItem audioItem, TrackMetadata trackMetadata) {
        this.activity = audio77320;
        this.item = audioItem;
        this.result = trackMetadata;
    }

    @Override
    public final void run() {
        // Closes the progress dialog, then fills and shows the info dialog for the loaded item.
        this.activity.removeDialog(3);
        this.activity.fillTrackInfo(this.item, this.result);
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The title is set from the item's key, not from its display title.
        this.activity.setTrackTitle(this.item.getKey());
    }
}
