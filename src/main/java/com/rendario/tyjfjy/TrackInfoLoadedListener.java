/*
 * Receives fetched track info for one item, closes dialog 3, clears the fetch state and fills the
 * activity's track-info fields before showing dialog 2. A null result leaves artist, album and
 * year as empty strings rather than null.
 */
package com.rendario.tyjfjy;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio293001 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio293001 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.infoFetcher = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is blanked whatever trackInfo holds.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}
