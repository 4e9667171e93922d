/*
 * Takes the tags read for one track and turns them into the screen's track-info fields, then
 * closes the progress dialog (id 3) and opens the info dialog (id 2). When the result is null,
 * which the listener uses for unreadable tags, artist, album and year are left empty, while title
 * and description still come from the item.
 */
package com.talritor.com;

final class TrackInfoCallback77320 implements TrackInfoListener {
    final Audio77320 activity;
    final AudioItem item;

    TrackInfoCallback77320(Audio77320 audio77320, AudioItem audioItem) {
        this.activity = audio77320;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // A tag read has no status page, so the Shoutcast line is emptied here rather than keeping
        // the value of an earlier track.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Clearing runs after the fields and the flag are set, unlike the item-only path,
        // which clears first.
        this.activity.fetchTask = null;
        this.activity.showDialog(2);
    }
}
