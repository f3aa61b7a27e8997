package com.rendario.tyjfjy;

final class Audio293016TrackInfoCallback implements TrackInfoCallback {

	final Audio293016 activity;
	final AudioItem item;

	Audio293016TrackInfoCallback(Audio293016 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year as empty strings rather than null. The
		// fields are filled before updateTrackInfoDisplay is called, and the flag is set before
		// refreshTrackInfoPanel is called.
		activity.removeDialog(3);
		Audio293016.clearPendingTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio293016.updateTrackInfoDisplay(activity);
		activity.showingTrackInfo = true;
		Audio293016.refreshTrackInfoPanel(activity);
		activity.showDialog(2);
	}

}
