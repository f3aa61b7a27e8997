/*
 * Fills the owner's track-info fields from a finished lookup and the item's own title and
 * description. It then clears the pending item and opens dialog 2 to show them.
 */
package com.rendario.tyjfjy;

final class Audio293033TrackInfoCallback implements TrackInfoCallback {
	final Audio293033 owner;
	final AudioItem item;

	Audio293033TrackInfoCallback(Audio293033 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		// The finished lookup is dropped before the new values are set.
		owner.infoTask = null;
		owner.trackInfoTitle = 
			item.title;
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
		owner.showDialog(2);
	}
}
