package com.rendario.tyjfjy;

/**
 * Callback run with the loaded track info. It removes dialog 3,
 * copies the item's and the track info's fields to the activity
 * and shows dialog 2.
 */
final class LoadedTrackInfoCallback implements TrackInfoCallback {

    final Audio293020 activity;
    final AudioItem item;
    
    LoadedTrackInfoCallback(Audio293020 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
    
    /**
     * Fields are set before showDialog so the views pick up the new values. Null info
     * leaves artist, album and year empty, and shoutcast is always cleared.
     */
    public final void onTrackInfo(TrackInfo info) {
    	activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
        	activity.trackInfoArtist = info.artist;
        	activity.trackInfoAlbum = info.album;
        	activity.trackInfoYear = info.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;        	

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
    	activity.showDialog(2);
    }
}
