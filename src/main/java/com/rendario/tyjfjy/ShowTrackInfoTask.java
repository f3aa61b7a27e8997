/*
 * Runnable that closes dialog 3, clears the pending fetch on the Audio293001 activity, fills its
 * track-info fields from the item's title and description alone, with artist, album, year and
 * shoutcast blank, then shows dialog 2.
 */
package com.rendario.tyjfjy;

final class ShowTrackInfoTask implements Runnable {
	final Audio293001 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio293001 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.infoFetcher = null;
        this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
