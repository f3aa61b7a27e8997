/*
 * Closes dialog 3, clears the pending track-info task and item, and shows dialog 2 with the item's
 * title and description, empty artist, album, year and shoutcast fields, scrolled to the top.
 */
package com.rendario.tyjfjy;

final class ResetTrackRunnable implements Runnable {
	
	final Audio293028 owner;
	final AudioItem item;
	
	ResetTrackRunnable(Audio293028 audio293028, AudioItem audioItem) {
		owner = audio293028;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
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
