/*
 * Removes the getting-track-info progress dialog and clears the pending item and task. It then
 * fills the track info fields from the item alone, leaving artist, album, year and Shoutcast
 * blank, and shows the track info dialog.
 */
package com.talritor.com;

final class ItemLoadedRunnable77318 implements Runnable {
    final Audio77318 activity;
    final AudioItem item;

    ItemLoadedRunnable77318(Audio77318 audio77318, AudioItem audioItem) {
        this.activity = audio77318;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio77318.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingItem = null;
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // Reset so the new dialog starts at the top rather than at an earlier dialog's scroll
        // offset.
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog; the matching dismiss listeners clear it again.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio77318.DIALOG_TRACK_INFO_ID);
    }
}
