/*
 * Listener for a tag read on one track. It closes the progress dialog (id 3), copies title and
 * description from the item and artist, album and year from the result, then shows the info dialog
 * (id 2). A null result leaves those three tag fields empty. The load task is cleared only after
 * every field is set, just before the dialog is shown.
 */
package com.talritor.com;

final class TrackInfoHandler144909 implements TrackInfoListener {
    final Audio144909 activity;
    final AudioItem item;

    TrackInfoHandler144909(Audio144909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo result) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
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
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.loadTask = null;
        this.activity.showDialog(2);
    }
}
