/*
 * Fills the owner's track-info fields from the selected audio item alone, with title and
 * description from the item and artist, album, year and shoutcast blank, then marks track info as
 * shown and opens dialog 2.
 */
package com.rendario.tyjfjy;

final class ShowTrackInfoRunnable implements Runnable
{
private final Audio293031 owner;
private final AudioItem selectedAudioItem;

ShowTrackInfoRunnable(final Audio293031 owner, final AudioItem selectedAudioItem)
{
    this.owner = owner;
    this.selectedAudioItem = selectedAudioItem;
}

@Override
public final void run() {
    this.owner.removeDialog(3);
    this.owner.initializeCurrentTrackInfo();
    // Here the dialog is prepared before the fields are set, whereas TrackInfoLoadCallback
    // prepares it after updating the view.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.selectedAudioItem.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.selectedAudioItem.description;
    this.owner.updateViewForTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
}
}
