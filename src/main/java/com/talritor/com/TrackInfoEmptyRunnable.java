/*
 * Shows dialog 2 for an item without looked-up metadata: removes dialog 3, clears the pending
 * lookup fields, fills title and description from the item with empty artist, album, year and
 * shoutcast text, resets the scroll and sets showingTrackInfo.
 */
package com.talritor.com;

final class TrackInfoEmptyRunnable implements Runnable {
    final Audio142874 activity;
    final AudioItem item;

    TrackInfoEmptyRunnable(Audio142874 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.gettingTrackInfo = null;
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
