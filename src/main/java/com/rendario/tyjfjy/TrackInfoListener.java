/*
 * Callback for a track-info fetch. It removes dialog 3 and copies the title and description from
 * the AudioItem and the artist, album and year from the result onto the owner. It then marks track
 * info as showing and opens dialog 2.
 */
package com.rendario.tyjfjy;

final class TrackInfoListener implements TrackInfoCallback {
	private final AudioItem item;
	private final Audio293023 owner;
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);
    	Audio293023.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null. Shoutcast
        // is set to an empty string either way.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio293023.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio293023.access$5300(owner);
        owner.showDialog(2);
    }
    TrackInfoListener(Audio293023 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
}
