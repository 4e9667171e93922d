/*
 * Fills the screen's track-info fields from the item alone and opens the info dialog (id 2) in
 * place of the progress dialog (id 3). Artist, album, year and the Shoutcast line are left empty.
 * The pending item and load task are cleared before any field is set.
 */
package com.talritor.com;

final class TrackInfoEmptyRunnable144909 implements Runnable {
    final Audio144909 activity;
    final AudioItem item;

    TrackInfoEmptyRunnable144909(Audio144909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        this.activity.loadTask = null;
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
