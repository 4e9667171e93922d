package com.talritor.com;

/**
 * Shows the info dialog for a loaded item on the UI thread.
 */
final class TrackLoadRunnableAlt
implements Runnable {
    final Audio77285 owner;
    final TrackMetadata trackFinal;
    final AudioItem audioItemFinal;

    TrackLoadRunnableAlt(Audio77285 audio77285, AudioItem audioItem, TrackMetadata trackMetadata) {
        this.owner = audio77285;
        this.audioItemFinal = audioItem;
        this.trackFinal = trackMetadata;
    }

    @Override
    public final void run() {
        // Loading dialog closes before the info dialog opens.
        this.owner.removeDialog(3);
        Audio77285.access$3200(this.owner, this.audioItemFinal, this.trackFinal);
        Audio77285.access$4600(this.owner);
        // Set before showDialog so the dialog's state is known while building.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Audio77285.access$4100(this.owner, this.audioItemFinal.getKey());
    }
}
