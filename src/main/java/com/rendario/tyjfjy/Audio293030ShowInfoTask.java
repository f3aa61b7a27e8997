package com.rendario.tyjfjy;

/**
 * {@link Runnable} that shows the track info dialog with only the item's own
 * title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio293030 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio293030 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Same steps as TrackInfoResultCallback with no track info: only the item's title and
        // description are kept, and the rest is blanked before showDialog(2).
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
