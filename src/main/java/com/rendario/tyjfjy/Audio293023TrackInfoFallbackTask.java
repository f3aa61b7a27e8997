/*
 * Runnable that removes dialog 3, fills the owner's track-info fields from the AudioItem alone,
 * with artist, album, year and shoutcast set to empty strings, and then shows dialog 2.
 */
package com.rendario.tyjfjy;

final class Audio293023TrackInfoFallbackTask implements Runnable {
	private final AudioItem item;
	private final Audio293023 owner;
	@Override
	public final void run() {
    	owner.removeDialog(3);
    	Audio293023.access$5100(owner);
        // Unlike TrackInfoListener, this task calls access$5300 before the fields are set, not
        // after.
        Audio293023.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio293023.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
    Audio293023TrackInfoFallbackTask(Audio293023 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
}
