package com.talritor.com;

/**
 * Fills the track info fields from a lookup result and shows dialog 2; a null result gives empty
 * artist, album and year.
 */
final class PlayerTrackInfoHandler implements TrackInfoListener {
    final Audio144909 activity;
    final AudioItem item;

    PlayerTrackInfoHandler(Audio144909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo result) {
        // Dialog 3 is closed first so only dialog 2 remains visible.
        this.activity.removeDialog(3);
        Audio144909.hideTrackInfoProgress(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        if (result != null) {
            this.activity.trackInfoArtist = result.getArtist();
            this.activity.trackInfoAlbum = result.getAlbum();
            this.activity.trackInfoYear = result.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDetail = this.item.getDetail();
        Audio144909.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio144909.resetTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
