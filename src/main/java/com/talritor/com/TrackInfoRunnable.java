package com.talritor.com;

/**
 * Opens the track info dialog with only the title and description filled in.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio77281 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio77281 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.pendingItem = null;
        // The task is cleared before the title and description are assigned.
        audio.infoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
