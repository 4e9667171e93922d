package com.talritor.com;

/**
 * Fills the track info dialog and shows it.
 */
final class TrackLoadRunnable142874 implements Runnable {
    /**
     * Fills dialog 2 from the resolved metadata and shows it; the last check's answer is not used.
     */
    final Audio142874 audio;
    final AudioItem item;
    final TrackMetadata result;

    TrackLoadRunnable142874(Audio142874 audio, AudioItem item, TrackMetadata result) {
        this.audio = audio;
        this.item = item;
        this.result = result;
    }

    @Override
    public void run() {
        // Dialog 3 goes before dialog 2 opens, so the two never overlap.
        audio.removeDialog(3);
        audio.applyTrackMetadata(item, result);
        // Dialog 2 opens at its top each time.
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees it when built.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The check comes only after dialog 2 is up.
        audio.isDifferentFromLastBad(item.getUri());
    }
}
