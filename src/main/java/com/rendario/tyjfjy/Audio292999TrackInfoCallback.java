package com.rendario.tyjfjy;

/**
 * Fills the activity's track info fields from a TrackInfo and shows dialog 2.
 */
final class Audio292999TrackInfoCallback implements TrackInfoCallback {
    final Audio292999 outer;
    final AudioItem item;

    Audio292999TrackInfoCallback(Audio292999 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;
        // Prepared after the fields are set, unlike ShowInfoTask, which prepares before assigning
        // them.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
