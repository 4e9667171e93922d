package com.talritor.com;

/**
 * Opens the track info dialog with only the title and info URL filled in.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio140419 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio140419 audio, AudioItem itm) {
        this.audio = audio;
        this.item = itm;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Audio140419.hideProgress(audio);
        // The fields are cleared before the title and URL are assigned.
        Audio140419.clearTrackInfoFields(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.getInfoUrl();
        Audio140419.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
