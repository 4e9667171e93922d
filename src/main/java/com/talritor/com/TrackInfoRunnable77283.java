/*
 * Shows the info dialog for a track using only its own title and description, with every tag field
 * and the Shoutcast line empty. The track-info item and task are cleared, and the scroll is reset,
 * through static helpers on Audio77283. The showing flag is set before showDialog.
 */
package com.talritor.com;

final class TrackInfoRunnable77283
implements Runnable {
    final Audio77283 owner;
    final AudioItem item;

    TrackInfoRunnable77283(Audio77283 audio77283, AudioItem audioItem) {
        this.owner = audio77283;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO);
        Audio77283.clearTrackInfoItem(this.owner);
        Audio77283.clearTrackInfoTask(this.owner);
        this.owner.mTrackInfoTitle = this.item.getTitle();
        this.owner.mTrackInfoArtist = "";
        this.owner.mTrackInfoAlbum = "";
        this.owner.mTrackInfoYear = "";
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.item.getDescription();
        Audio77283.resetTrackInfoScrollY(this.owner);
        this.owner.mShowingTrackInfo = true;
        this.owner.showDialog(Audio77283.DIALOG_TRACK_INFO);
    }
}
