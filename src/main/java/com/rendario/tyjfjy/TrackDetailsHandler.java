package com.rendario.tyjfjy;

final class TrackDetailsHandler implements TrackInfoCallback {
	
	final Audio293028 owner;
	final AudioItem item;
	
	TrackDetailsHandler(Audio293028 audio293028, AudioItem audioItem) {
		owner = audio293028;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 and fills in the track info fields before dialog 2, scrolled to the top. A
		// null trackInfo blanks the artist, album and year.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
