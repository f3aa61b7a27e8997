/*
 * Delivers track info for one item into the owner's fields. It removes dialog 3, clears infoTask
 * and pendingItem, and fills title, artist, album, year and description. It then resets the scroll
 * and shows dialog 2. A null info leaves artist, album and year as empty strings.
 */
package com.rendario.tyjfjy;

final class Audio293029TrackInfoListener implements TrackInfoCallback {
    final Audio293029 owner;
    final AudioItem item;

    Audio293029TrackInfoListener(Audio293029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        // Called last, after every field is set, so the dialog reads complete values.
        owner.showDialog(2);
    }
}
