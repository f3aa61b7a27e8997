package com.rendario.tyjfjy;

/*
 * Callback with the track info that was read
 */
final class Audio293027TrackInfoCallback implements TrackInfoCallback {
final Audio293027 outer;
final AudioItem item;
Audio293027TrackInfoCallback(Audio293027 paramAudio293027, AudioItem paramAudioItem) { outer = paramAudio293027; item = paramAudioItem; }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
	        // Dismiss the dialog
        	outer.removeDialog(3);
    		// clear the pending lookup
    		outer.pendingTask = null;
        	
    		// fill in the track info
    		outer.trackInfoTitle = item.title;
    		if (trackInfo != null) {
    			outer.trackInfoArtist = trackInfo.artist;
    			outer.trackInfoAlbum = trackInfo.album;
    			outer.trackInfoYear = trackInfo.year;
    		} else {
    			// A null trackInfo leaves artist, album and year as empty strings rather than
    			// null.
    			outer.trackInfoArtist = "";
    			outer.trackInfoAlbum = "";
    			outer.trackInfoYear = "";
    		}
    		// This path never sets Shoutcast data.
    		outer.trackInfoShoutcast = "";
    		outer.trackInfoDescription = item.description;
    		outer.trackInfoScrollY = 0;
    		outer.showingTrackInfo = true;
    		outer.trackInfoItem = null;
        	// show the track info
    		outer.showDialog(2);
        }
}
