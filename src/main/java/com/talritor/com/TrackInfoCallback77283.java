/*
 * Finishes a track-info request for one item. It removes the getting-track-info dialog, fills the
 * owner's m-prefixed track-info fields from the item's title and description and the loaded tags,
 * sets the showing flag, and opens the track-info dialog. It also calls the owner's static helpers
 * for the pending item, scroll offset and task. The dialog is opened last, after every field it
 * may read has been set.
 */
package com.talritor.com;

final class TrackInfoCallback77283
implements TrackInfoListener {
    final Audio77283 owner;
    final AudioItem item;

    TrackInfoCallback77283(Audio77283 audio77283, AudioItem audioItem) {
        this.owner = audio77283;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO);
        Audio77283.clearTrackInfoItem(this.owner);
        this.owner.mTrackInfoTitle = this.item.getTitle();
        // A null result means the tags could not be read, so all three tag fields become empty. A
        // non-null result may still hold null for a single tag the file lacks.
        if (trackInfo != null) {
            this.owner.mTrackInfoArtist = trackInfo.getArtist();
            this.owner.mTrackInfoAlbum = trackInfo.getAlbum();
            this.owner.mTrackInfoYear = trackInfo.getYear();
        } else {
            this.owner.mTrackInfoArtist = "";
            this.owner.mTrackInfoAlbum = "";
            this.owner.mTrackInfoYear = "";
        }
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.item.getDescription();
        Audio77283.resetTrackInfoScrollY(this.owner);
        this.owner.mShowingTrackInfo = true;
        Audio77283.clearTrackInfoTask(this.owner);
        this.owner.showDialog(Audio77283.DIALOG_TRACK_INFO);
    }
}
