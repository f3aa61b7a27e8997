/*
 * Callback that takes fetched TrackInfo for one item, copies its artist, album and year into the
 * activity's track-info fields beside the item's title and description, then swaps dialog 3 for
 * dialog 2.
 */
package com.rendario.tyjfjy;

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
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than kept from a previous item.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path, whatever info holds.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Cleared after the fields are set, unlike ShowInfoTask, which clears it before assigning
        // them.
        this.outer.trackItem = null;
        this.outer.showDialog(2);
    }
}
