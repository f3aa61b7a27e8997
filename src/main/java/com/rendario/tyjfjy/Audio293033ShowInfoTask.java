/*
 * Runnable that ends a track-info lookup for the owner: it closes dialog 3, forgets the lookup and
 * its item, fills the info fields from the item alone, and opens dialog 2.
 */
package com.rendario.tyjfjy;

final class Audio293033ShowInfoTask implements Runnable {
	final Audio293033 owner;
	final AudioItem item;

	Audio293033ShowInfoTask(Audio293033 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Both references are cleared before the info dialog opens, so the owner holds no lookup
		// in progress while it shows.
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
