package com.talritor.com;

/**
 * Fills the track-info fields and shows the info dialog.
 */
final class TrackInfoCallback3
implements TrackInfoListener {
    final Audio77283 owner;
    final AudioItem owner2;

    TrackInfoCallback3(Audio77283 audio77283, AudioItem audioItem) {
        this.owner = audio77283;
        this.owner2 = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio77283.access$5000(this.owner);
        this.owner.trackInfoTitle = this.owner2.getTitle();
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.getArtist();
            this.owner.trackInfoAlbum = trackInfo.getAlbum();
            this.owner.trackInfoYear = trackInfo.getYear();
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDuration = this.owner2.getDuration();
        Audio77283.access$4600(this.owner);
        // Set before showDialog, as in the other info paths.
        this.owner.showingTrackInfo = true;
        Audio77283.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
