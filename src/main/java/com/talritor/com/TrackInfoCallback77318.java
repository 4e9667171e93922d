/*
 * Finishes a track-info request for one item. It removes the getting-track-info dialog, clears
 * pendingItem and infoTask, fills the screen's track-info fields from the item and the loaded
 * tags, resets the scroll offset to 0, and opens the track-info dialog. Every field the dialog may
 * read is set before showDialog is called.
 */
package com.talritor.com;

final class TrackInfoCallback77318 implements TrackInfoListener {
    final Audio77318 activity;
    final AudioItem item;

    TrackInfoCallback77318(Audio77318 audio77318, AudioItem audioItem) {
        this.activity = audio77318;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // One shared value blanks the tags on a failed read and always fills the shoutcast field.
        String str = "";
        this.activity.removeDialog(Audio77318.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null info means the read failed. Otherwise each tag is copied as is, including null
        // for a tag the file lacks.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = str;
            this.activity.trackInfoAlbum = str;
            this.activity.trackInfoYear = str;
        }
        this.activity.trackInfoShoutcast = str;
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The finished task is dropped after the fields are filled; the fields themselves stay
        // for the dialog.
        this.activity.infoTask = null;
        this.activity.showDialog(Audio77318.DIALOG_TRACK_INFO_ID);
    }
}
