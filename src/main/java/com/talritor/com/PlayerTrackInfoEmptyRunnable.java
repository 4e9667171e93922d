package com.talritor.com;

/**
 * Shows dialog 2 with just the item's title and detail when no lookup result exists.
 */
final class PlayerTrackInfoEmptyRunnable implements Runnable {
    final Audio144909 activity;
    final AudioItem item;

    PlayerTrackInfoEmptyRunnable(Audio144909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Audio144909.hideTrackInfoProgress(this.activity);
        // Resets state before filling fields, the reverse of the order in the result handler.
        Audio144909.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDetail = this.item.getDetail();
        Audio144909.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
