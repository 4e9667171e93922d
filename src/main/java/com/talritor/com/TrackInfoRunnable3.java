package com.talritor.com;

/**
 * Shows the info dialog with only title and duration when no details are available.
 */
final class TrackInfoRunnable3
implements Runnable {
    final Audio77283 owner;
    final AudioItem owner2;

    TrackInfoRunnable3(Audio77283 audio77283, AudioItem audioItem) {
        this.owner = audio77283;
        this.owner2 = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio77283.access$5000(this.owner);
        Audio77283.access$5300(this.owner);
        this.owner.trackInfoTitle = this.owner2.getTitle();
        // Empty strings, not null, so the dialog can show them directly.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDuration = this.owner2.getDuration();
        Audio77283.access$4600(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
