package com.talritor.com;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio140419 audio;
    final AudioItem item;

    TrackInfoCallback(Audio140419 audio, AudioItem itm) {
        this.audio = audio;
        this.item = itm;
    }

    /**
     * Dismisses dialog 3 and opens dialog 2 filled with the loaded details.
     */
    @Override
    public void onInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        Audio140419.hideProgress(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null info still opens the dialog, with blank artist, album and year.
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
        audio.trackInfoUrl = item.getInfoUrl();
        Audio140419.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio140419.clearTrackInfoFields(audio);
        audio.showDialog(2);
    }
}
