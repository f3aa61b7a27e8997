/*
 * Receives the looked-up track details for one item and copies them into the owning activity's
 * fields: the item's own title and description, plus artist, album and year, which are left blank
 * when the lookup returned null. It then clears the activity's lookup task and pending item and
 * replaces dialog 3 with dialog 2.
 */
package com.rendario.tyjfjy;

/**
 * {@link TrackInfoCallback} that fills in the owning activity's track info
 * fields and shows the track info dialog.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audio293030 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio293030 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingItem is cleared only after every field is filled in, just before the dialog is
        // shown.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
