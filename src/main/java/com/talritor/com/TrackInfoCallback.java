/*
 * Handles loaded info for one item. It removes dialog 3, stores the item's title and description
 * and the info's artist, album and year on the screen, then opens dialog 2.
 */
package com.talritor.com;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio77281 audio;
    final AudioItem item;

    TrackInfoCallback(Audio77281 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.getTitle();
        // With null info, artist, album and year become empty strings instead of keeping the
        // previous track's values.
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Reset so that ScrollToPositionRunnable scrolls the new dialog to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.infoTask = null;
        audio.showDialog(2);
    }
}
