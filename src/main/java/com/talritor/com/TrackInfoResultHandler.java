/*
 * Receives a track-info lookup result for one item: removes dialog 3, copies artist, album and
 * year into the activity alongside the item's title and description, clears the pending task
 * references, resets the scroll and shows dialog 2.
 */
package com.talritor.com;

final class TrackInfoResultHandler implements TrackInfoListener {
    final Audio142874 activity;
    final AudioItem item;

    TrackInfoResultHandler(Audio142874 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year empty and only the
        // title and description filled.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.infoTask = null;
        this.activity.showDialog(2);
    }
}
