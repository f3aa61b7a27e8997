/*
 * Receives looked-up track info for the selected audio item and rebuilds the owner's track-info
 * fields, taking title and description from the item and artist, album and year from the TrackInfo
 * when one arrives, then refreshes the view and shows dialog 2.
 */
package com.rendario.tyjfjy;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
private final Audio293031 owner;
private final AudioItem selectedAudioItem;

TrackInfoLoadCallback(final Audio293031 owner, final AudioItem selectedAudioItem)
{
    this.owner = owner;
    this.selectedAudioItem = selectedAudioItem;
}

@Override
public final void onTrackInfo(final TrackInfo currentTrackInfo) {
    this.owner.removeDialog(3);
    this.owner.initializeCurrentTrackInfo();
    this.owner.trackInfoTitle = this.selectedAudioItem.title;
    if (currentTrackInfo != null) {
        this.owner.trackInfoArtist = currentTrackInfo.artist;
        this.owner.trackInfoAlbum = currentTrackInfo.album;
        this.owner.trackInfoYear = currentTrackInfo.year;
    }
    else {
        // A null TrackInfo gives empty strings for artist, album and year, so the dialog still
        // opens with the item's title and description.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
    }
    // Shoutcast is blank in both branches.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.selectedAudioItem.description;
    this.owner.updateViewForTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
}
}
