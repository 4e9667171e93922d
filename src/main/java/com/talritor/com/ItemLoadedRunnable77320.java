/*
 * Removes dialog 3, clears the pending item and fetch task, and fills the track info fields from
 * the item alone with artist, album, year and Shoutcast left blank. It then marks track info as
 * showing and opens dialog 2 with those fields at scroll position zero.
 */
package com.talritor.com;

final class ItemLoadedRunnable77320 implements Runnable {
    final Audio77320 activity;
    final AudioItem item;

    ItemLoadedRunnable77320(Audio77320 audio77320, AudioItem audioItem) {
        this.activity = audio77320;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        // The task is cleared before the fields are filled, unlike in TrackInfoCallback77320.
        this.activity.fetchTask = null;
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
